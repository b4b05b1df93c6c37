/*
 * Stand-in for the channel SDK's launch callback (fly.fish.aidl), which no registry serves. See
 * OutFace.
 */
package fly.fish.aidl;

public interface CallBackListener {
    void callback(int code, boolean hasExitBox);
}
