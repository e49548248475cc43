/*
 * Stand-in for the SDK's RPC-layer error (unchecked). The stand-in client talks to no daemon over
 * RPC, so it never raises it; callers catch it around the event-queue calls.
 */
package igware.protobuf;

public class RpcLayerException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public RpcLayerException(String message) {
        super(message);
    }
}
