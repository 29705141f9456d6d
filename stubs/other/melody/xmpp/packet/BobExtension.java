// Project replacement of the modified XMPP library (other.melody.*) over Smack 3.2.1: XEP-0231 bits of binary (held as a type only).
package other.melody.xmpp.packet;

public class BobExtension {
}
