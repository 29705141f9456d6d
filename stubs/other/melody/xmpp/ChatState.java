// Project replacement of the modified XMPP library (other.melody.*) over Smack 3.2.1: XEP-0085 chat states, plus play (recording audio), sent as <play xmlns="http://jabber.org/protocol/chatstates"/>.
package other.melody.xmpp;

public enum ChatState {
	active, composing, paused, inactive, gone, play
}
