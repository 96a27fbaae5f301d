// Stand-in for Fabric (io.fabric.sdk.android, not served here): the base of the kits handed to Fabric.with.
package io.fabric.sdk.android;

/**
 * A kit that Fabric starts.
 *
 * @param <Result> what the kit's start-up yields
 */
public abstract class Kit<Result> {

    public abstract String getIdentifier();

    public abstract String getVersion();
}
