// Project replacement of the modified XMPP library (other.melody.*) over Smack 3.2.1: the connection type handed to listeners.
package other.melody.ejabberd;

public interface Connection {
}
