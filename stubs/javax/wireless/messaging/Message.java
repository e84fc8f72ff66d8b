/*
 * Stand-in for the phone's messaging API (JSR-120), which no registry here serves: only the
 * members that the program calls.
 */
package javax.wireless.messaging;

public interface Message {

	void setAddress(String address);
}
