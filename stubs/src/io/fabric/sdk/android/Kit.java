// Stand-in for the Fabric kit base class: marks an SDK handed to Fabric.with.
package io.fabric.sdk.android;

public abstract class Kit {
}
