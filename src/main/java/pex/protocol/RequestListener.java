package pex.protocol;

/**
 * Receives the lifecycle and data callbacks of a request. Implementers must supply all six.
 */
public interface RequestListener
{

	void onPayload(ValueList valuelist, boolean flag);

	void onRequestStarted(BaseRequest basereqest);

	void onRequestFinished(BaseRequest basereqest);

	void onData(ValueList valuelist);

	void onMessage(ValueList valuelist);

	void onResponse(ParsedResponse parsedResponse);
}
