package platform.network;

/**
 * Answer to a game-server request. state: 200 answered (value = the reply text), -20 no answer (network down or
 * timeout), -21 client version refused (handshake), any other code is the server's refusal.
 */
public interface MessageCallback {
	void operate(int did, int state, Object value);
}
