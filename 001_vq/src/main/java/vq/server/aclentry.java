/*
 * One list member: a key flagged as naming a nested list or a user, saved as an acl or user field.
 */
package vq.server;

import java.io.IOException;

import vq.utils.klentry;
import vq.utils.vqos;

class aclentry extends klentry
{
	boolean acl;
	aclentry(String key,boolean acl)
	{
		super(key);
		this.acl=acl;
	}

	public void save(vqos out)
		throws IOException
	{
		if(acl) out.writefield("acl",key);
		else out.writefield("user",key);
	}
}
