/*
 * Callbacks for a request's life: its start and finish, its payload, data and message value lists,
 * and a parsed response.
 */
package pex.protocol;

public interface RequestListener
{

	void onPayload(ValueList payload, boolean flag);

	void onRequestStarted(BaseRequest request);

	void onRequestFinished(BaseRequest request);

	void onData(ValueList payload);

	void onMessage(ValueList payload);

	void onResponse(ParsedResponse parsedResponse);
}
