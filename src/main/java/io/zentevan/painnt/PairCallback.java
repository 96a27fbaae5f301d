/*
 * Callback interface with one method that receives a sensor id string and a key string.
 */
package io.zentevan.painnt;

public interface PairCallback {
    public void onPairResult(String sensorid, String key);
}
