/*
 * Callback that hands back a health read's JSON text or its error.
 */
package app.sylavo;

/** Result of HealthBridge.read: the JSON text, or null and the error. */
public interface HealthCb {
  void done(String json, String err);
}
