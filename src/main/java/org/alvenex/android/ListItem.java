package org.alvenex.android;

/**
 * One row of the room occupant drawer: a role header or an occupant. The label is the header text
 * and data the role key.
 */
public class ListItem
{
	public enum ItemType
	{
		group, entry
	};

	private String account;
	private String jid;
	private ListItem.ItemType type;
	private String label;
	private Object data;

	public ListItem(String account, String jid, ListItem.ItemType type)
	{
		this.account = account;
		this.jid = jid;
		this.type = type;
	}

	public void setLabel(String label)
	{
		this.label = label;
	}

	public String getLabel()
	{
		return label;
	}

	public void setData(Object data)
	{
		this.data = data;
	}

	public Object getData()
	{
		return data;
	}

	public boolean isGroup()
	{
		return type == ItemType.group;
	}

	public boolean isEntry()
	{
		return type == ItemType.entry;
	}

	public String getJid()
	{
		return jid;
	}

	public String getAccount()
	{
		return account;
	}
}
