/*
 * Request of type 3 whose operation joins label, method, host and path. With defaults, host h and
 * path /p give "req.GET@h:/p". setMethod changes only the middle part.
 */
package pex.protocol;

import pex.core.Endpoint;

public class MethodRequest extends BaseRequest
{

	public MethodRequest(Endpoint endpoint, String path, Object data)
	{
			super(3, data);
			label = "req";
			method = "GET";
			host = endpoint.getHost();
			this.path = path;
	}

	protected String getOperation()
	{
			return label + "." + method + "@" + host + ":" + path;
	}

	public void setMethod(String s)
	{
	        method = s;
	}

	private String label;
	private String method;
	private String host;
	private String path;
}
