/*
 * Posts one statement to a node and maps the reply's header names onto the caller's 22 column
 * slots. post does the HTTP exchange; queryRows skips two preamble lines, reads the header line,
 * then fills one array per data row. host and port are shared mutable statics read on every
 * request.
 */
package bralalin;

import attachment.BralaLinException;

import com.opencsv.CSVReader;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

// Sends statements to a node's /bralalin endpoint and parses the '|'-separated result.
public final class BralaLin {

	// Fields //////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static String host = "localhost";
	public static int port = 7876;

	// Private Methods /////////////////////////////////////////////////////////////////////////////////////////////////

	@SneakyThrows
	private static String post(String line) {

		// The statement travels as the single UTF-8 form field "line" to the /bralalin path on
		// host and port, with Origin set to host.
		ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
		postParameters.add(new BasicNameValuePair("line", line));
		String url = "http://" + host + ":" + port + "/bralalin";

		CloseableHttpResponse response = null;
		CloseableHttpClient httpclient = HttpClients.createDefault();

		try {
			try {
				UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(postParameters, "UTF-8");
				HttpPost httpPost = new HttpPost(url);
				httpPost.setHeader("Origin", host);
				httpPost.setEntity(formEntity);
				response = httpclient.execute(httpPost);
				HttpEntity entity = response.getEntity();
				return EntityUtils.toString(entity);

			} finally {
				// Response and client are closed whether or not the request succeeded, and an
				// error while closing is also caught below.
				if (response != null) {
					response.close();
				}
				httpclient.close();
			}

		} catch (Exception e) {
			// Every failure is rethrown as BralaLinException with the original message;
			// @SneakyThrows lets it escape undeclared.
			throw new BralaLinException(e.getMessage());
		}
	}

	// Public Methods //////////////////////////////////////////////////////////////////////////////////////////////////

	/*
	Runs the query and returns its rows as String[22] arrays. Each value is lower-cased, trimmed and
	stored at the index of the matching name in columnNames; columns without a match are dropped.
	 */

	@SneakyThrows
	public static List queryRows(String query, String[] columnNames) {

		List list = new ArrayList();

		String output = post(query);

		CSVReader reader = new CSVReader(new StringReader(output), '|');
		// Header positions index this array, so the header at position i decides where data cell i
		// goes.
		ColumnMapping[] mapping = new ColumnMapping[100];

		try {
			// ignore two leading lines
			String[] ignoreThis;
			ignoreThis = reader.readNext();
			if (ignoreThis == null)
				return list;
			ignoreThis = reader.readNext();
			if (ignoreThis == null)
				return list;

			// get headers
			String[] headers;
			headers = reader.readNext();
			if (headers == null)
				return list;

			// columnNames needs at least 22 entries; headers are compared case-insensitively after
			// trimming and the first match wins, e.g. " Amount " against "AMOUNT" at k = 3 stores
			// slot 3.
			for (int i = 0; i < headers.length; i ++) {
				for (int k = 0; k < 22; k ++) {

					String h = headers[i];
					String c = columnNames[k];

					if (h == null || c == null)
						continue;

					h = h.toLowerCase().trim();
					c = c.toLowerCase().trim();

					if (h.equals(c)) {
						ColumnMapping cm = new ColumnMapping();
						cm.columnName = h;
						cm.columnIndex = k;
						mapping[i] = cm;
						break;
					}
				}
			}

			String[] t;
			while ((t = reader.readNext()) != null) {

				// Empty rows and the truncation notice row are skipped; the notice check is exact
				// and case-sensitive.
				if (t.length <= 0 || t[0].equals("(data is partially truncated)"))
					continue;

				// Slots with no matching header stay null.
				String[] values = new String[22];

				for (int i = 0; i < t.length; i ++) {

					ColumnMapping cm = mapping[i];

					if (cm == null || cm.columnName == null)
						continue;

					values[cm.columnIndex] = t[i].toLowerCase().trim();
				}

				list.add(values);
			}

			// drop the last row
			if (list.size() > 0) {
				// The final parsed row is discarded, so a reply with one data row yields an empty
				// list.
				list.remove(list.size() - 1);
			}

		} catch (IOException e) {
			throw new BralaLinException(e.getMessage());

		} finally {
			try {
				// Failures while closing are also wrapped as BralaLinException.
				reader.close();
			} catch(IOException e) {
				throw new BralaLinException(e.getMessage());
			}
		}

		return list;
	}
}
