// Project replacement of the modified XMPP library (other.melody.*) over Smack 3.2.1: a data form to fill in.
package other.melody.xmpp;

public class Form {

	private final org.jivesoftware.smackx.Form form;

	public Form(org.jivesoftware.smackx.Form form) {
		this.form = form;
	}

	public org.jivesoftware.smackx.Form getSmackForm() {
		return form;
	}

	public Form createAnswerForm() {
		return new Form(form.createAnswerForm());
	}

	public void setAnswer(String variable, String value) {
		form.setAnswer(variable, value);
	}
}
