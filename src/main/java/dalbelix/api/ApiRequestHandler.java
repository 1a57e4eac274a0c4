/*
 * Base type for API handlers: each subclass passes its expected parameter names to the constructor
 * and answers a request through handle, which may throw.
 */
package dalbelix.api;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.json.simple.JSONStreamAware;

abstract class ApiRequestHandler {

	ApiRequestHandler(final String... parameters) {
		final List<String> parameterList = Arrays.asList(parameters);
		Collections.unmodifiableList(parameterList);
	}
	
	abstract JSONStreamAware handle(HttpServletRequest req) throws Exception;

}
