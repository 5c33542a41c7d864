/*
 * Keeps every access control list in one collection sorted by description with console.collator
 * and serves the admin pages for listing, creating, editing and deleting lists. hadmin dispatches
 * on the posted action and acl key, handing details and membership work to the chosen acl.
 * Deleting a list points any service that used it at the admin list before the deleted one is
 * killed. The vqis constructor reads one block per list, and save wraps the entries in an acls
 * block.
 */
package vq.server;

import java.io.IOException;

import vq.utils.html;
import vq.utils.kllist;
import vq.utils.kvlist;
import vq.utils.vqis;
import vq.utils.vqos;

public class acls extends kllist
{
	void addnewacl(acl c)
	{
		// Draws acl<n> keys from console.getnum until one is unused, then inserts the list at its
		// sorted position.
		String nkey="acl"+console.getnum();
		while(getentry(nkey)!=null) nkey="acl"+console.getnum();
		c.key=nkey;
		addacl(c);
	}

	protected void gdelacl(acl a,vqos out)
		throws IOException
	{
		admin.gstart("Control Centre","Confirm Delete Access Control List",out);
		out.writeln("<p>Press the delete button below if you want to delete the access control list "+text(a.desc)+".");
		out.writeln("<form method=post action=/admin>");
		out.writeln("<input name=action type=HIDDEN value=confdelacl>");
		out.writeln("<input name=acl type=HIDDEN value="+a.key+">");
		out.writeln("<center><table border=2><tr>");
		out.writeln("<td><input name=button type=SUBMIT value=Cancel></td>");
		out.writeln("<td><input name=button type=SUBMIT value=Delete></td>");
		out.writeln("</table></center></form>");
		admin.gmiddle(out);
		admin.gend(out);
	}

	protected void gadmin(vqos out)
		throws IOException
	{
		admin.gstart("","Access control lists",out);
		out.writeln("<center><table border=2>");
		out.writeln("<tr>");
		out.writeln("<td><b>ID</b></td>");
		out.writeln("<td><b>Name</b></td>");
		out.writeln("<td><b>Edit</b></td>");
		out.writeln("<td><b>Members</b></td>");
		out.writeln("<td><b>Delete</b></td>");
		out.writeln("</tr>");
		acl c=(acl)getfirst();
		while(c!=null) {
			out.writeln("<tr>");
			out.writeln("<td>"+c.key+"</td>");
			out.writeln("<td>"+text(c.desc)+"</td>");
			out.writeln("<td align=center>"+
				html.rlink(html.rimage("/vq/server/icons/edit.gif",20,20,0),
					"admin?action=showdetails&acl="+c.key+"&serial="+console.getnum())+"</td>");
			out.writeln("<td align=center>"+
				html.rlink(html.rimage("/vq/server/icons/people.gif",20,20,0),
					"admin?action=showmembers&acl="+c.key+"&serial="+console.getnum())+"</td>");
			// The admin list gets no delete link, so its deletion cannot be requested from this
			// page.
			if(c.key.equals("admin")==false)
				out.writeln("<td align=center>"+
					html.rlink(html.rimage("/vq/server/icons/cut.gif",20,20,0),
						"admin?action=reqdelacl&acl="+c.key+"&serial="+console.getnum())+"</td>");
			else out.writeln("<td></td>");
			out.writeln("</tr>");
			c=(acl)c.next;
		}
		out.writeln("</table></center>");
		admin.gmiddle(out);
		admin.ghelpbutton("/vq/server/docs/other/security.html#aclslist",out);
		// The New ACL button targets key newacl, which hadmin turns into a fresh list that is not
		// yet in this collection.
		admin.gaddbutton("New ACL","/admin?action=showdetails&acl=newacl&serial="+console.getnum(),out);
		out.writeln("<br>");
		admin.gserversbutton(out);
		admin.gserverbuttons(console.mainserver,out);
		admin.gusersbutton(out);
		admin.gmimetypesbutton(out);
		admin.gsessionsbutton(out);
		admin.gsettingsbutton(out);
		admin.gotherbutton(out);
		out.writeln("<br>");
		admin.gvqhomebutton(out);
		admin.gend(out);
	}

	void addacl(acl a)
	{
		acl c=(acl)getfirst(),prev=null;
		while(c!=null) {
			// Moves past entries that sort before the new description and stops at the first equal
			// or greater one; e.g. adding Beta to Alpha, Gamma leaves prev at Alpha so Beta lands
			// between them, an equal description goes ahead of the existing one, and prev stays
			// null when the new list sorts first.
			int i=console.collator.compare(a.desc,c.desc);
			if(i>0) {
				prev=c;
				c=(acl)c.next;
			} else c=null;
		}
		addentry(a,prev);
		console.changed=true;
	}

	protected void hdelacl(acl a,kvlist h,vqos out)
		throws IOException
	{
		String button=h.getvalue("button");
		// Any button other than Delete, such as Cancel, leaves the list intact; the overview page
		// is shown in every case.
		if(a==null||button==null) admin.gerror("",out);
		else if(button.equals("Delete")) {
			delentry(a);
			console.changed=true;
			// Every service on every listener that used the deleted list falls back to the admin
			// list, updating both its acl object and its aclread name.
			listener l=(listener)console.servers.getfirst();
			while(l!=null) {
				service s=(service)l.services.getfirst();
				while(s!=null) {
					if(s.acl==a) {
						s.aclread="admin";
						s.acl=(acl)getentry("admin");
					}
					s=(service)s.next;
				}
				l=(listener)l.next;
			}
			// Killed last, once no service refers to it any more.
			a.kill();
		}
		gadmin(out);
	}

	protected void hadmin(kvlist h,vqos out)
		throws IOException
	{
		String action=h.getvalue("action");
		String wantedacl=h.getvalue("acl");
		acl c=null;

		// newacl yields a new object outside this collection; it joins only when its details form
		// is saved through acl.hadmin.
		if(wantedacl.equals("newacl")) c=new acl("newacl","New Access Control List");
		else c=(acl)getentry(wantedacl);
		if(c==null) admin.gerror("The access control list you selected cannot be found.",out);
		else if(action.equals("showdetails")) c.gadmin(out);
		else if(action.equals("editdetails")) c.hadmin(h,out);
		else if(action.equals("showmembers")) c.gmembers(out);
		else if(action.equals("editmembers")) c.hmembers(h,out);
		else if(action.equals("reqdelacl")) gdelacl(c,out);
		else if(action.equals("confdelacl")) hdelacl(c,h,out);
		else admin.gerror("Unknown action at acls.hadmin: "+action,out);
	}

	public acls()
	{
		super();
	}

	private static String text(String s)
	{
		if(s==null) return null;
		StringBuffer b=new StringBuffer(s.length());
		for(int i=0;i<s.length();i++) {
			char ch=s.charAt(i);
			if(ch=='&') b.append("&amp;");
			else if(ch=='<') b.append("&lt;");
			else if(ch=='>') b.append("&gt;");
			else if(ch=='"') b.append("&quot;");
			else if(ch=='\'') b.append("&#39;");
			else b.append(ch);
		}
		return b.toString();
	}

	acls(vqis in) throws IOException
	{
		// Each header is one list's key; the acl constructor consumes that list's body, and addacl
		// sorts it into place.
		String key=in.readheader();
		while(key!=null) {
			acl a=new acl(key,in);
			addacl(a);
			key=in.readheader();
		}
	}

	public void save(vqos out) throws IOException
	{
		out.openblock("acls");
		super.save(out);
		out.closeblock();
	}
}
