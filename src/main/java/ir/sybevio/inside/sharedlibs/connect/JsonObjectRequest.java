/*
 * A Volley JSON request that passes the outgoing JSON body through EncImp.encryptNet before
 * sending and passes the response text through EncImp.decryptNet before parsing it as a
 * JSONObject. The four-argument constructor picks the HTTP method from whether a body is given and
 * hands off to the five-argument one. A missing decoded body, a bad charset or invalid JSON each
 * end as a Volley ParseError, not an exception.
 */
package ir.sybevio.inside.sharedlibs.connect;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonObjectRequest extends JsonRequest<JSONObject> {

	public JsonObjectRequest(int method, String url, JSONObject jsonRequest,
							 Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		// A null jsonRequest gives a null body, so nothing is passed to encryptNet.
		super(method, url, jsonRequest == null ? null : EncImp.encryptNet(jsonRequest.toString()), listener,
				errorListener);
	}

	public JsonObjectRequest(String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		// No body means GET and a body means POST.
		this(jsonRequest == null ? Method.GET : Method.POST, url, jsonRequest, listener, errorListener);
	}

	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		try {
			String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));

			jsonString = EncImp.decryptNet(jsonString);

			// decryptNet returning null is reported as a ParseError with no cause.
			if (jsonString == null)
				return Response.error(new ParseError());

			// The cache entry comes from the response headers, so Volley's caching follows what
			// the server sends.
			return Response.success(new JSONObject(jsonString),
					HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			return Response.error(new ParseError(e));
		} catch (JSONException je) {
			return Response.error(new ParseError(je));
		}
	}
}
