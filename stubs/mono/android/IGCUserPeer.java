/*
 * Stand-in for the .NET Android runtime's IGCUserPeer (not the runtime itself): implemented by
 * every Java callable wrapper.
 */
package mono.android;

public interface IGCUserPeer {
    void monodroidAddReference(Object obj);

    void monodroidClearReferences();
}
