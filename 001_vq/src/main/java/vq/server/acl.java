/*
 * Holds one access control list: a description, a login page path, an owner, a self-registration
 * flag and an ordered member list whose entries name either users or other lists. It renders the
 * admin HTML forms for editing details and membership, and hadmin and hmembers apply the posted
 * forms, setting console.changed on each real modification. ismember resolves membership,
 * recursing through nested lists looked up in console.acls. The vqis constructor and save use the
 * same block layout, so a saved list loads back with its members in order.
 */
package vq.server;

import java.io.IOException;

import vq.utils.html;
import vq.utils.klentry;
import vq.utils.kllist;
import vq.utils.kventry;
import vq.utils.kvlist;
import vq.utils.vqis;
import vq.utils.vqos;

public class acl extends klentry
{
	/**
	 * These defaults apply to a new list and to any field missing from a loaded block; once set
	 * through hadmin, loginfile is either empty or starts with a slash.
	 */
	String desc="New ACL";
	String loginfile="";
	String owner="admin";
	boolean open=false;
	/**
	 * Ordered aclentry items; a user and a nested list that share a key are distinct members, told
	 * apart by the entry's acl flag.
	 */
	kllist members=new kllist();

	public void kill()
	{
		super.kill();
		members.kill();
	}

	/**
	 * Linear scan for an entry matching both key and kind, so a user and a list with the same key
	 * are found separately; returns null when none matches, including on an empty list.
	 */
	aclentry getmember(String key,boolean acl)
	{
		aclentry c=(aclentry)members.getfirst();
		boolean found=false;
		while(found==false&&c!=null) {
			if(c.key.equals(key)&&c.acl==acl) found=true;
			else c=(aclentry)c.next;
		}
		return c;
	}

	void gadmin(vqos out) throws IOException
	{
		admin.gstart("",key+": "+desc,out);
		// The hidden action and acl fields are what acls.hadmin reads to send this form back to
		// hadmin on this list.
		out.writeln("<form method=post action="+html.rquote("/admin")+">");
		out.writeln("<input name="+html.rquote("page")+
			" type="+html.rquote("HIDDEN")+" value=acls>");
		out.writeln("<input name="+html.rquote("action")+
			" type="+html.rquote("HIDDEN")+" value=editdetails>");
		out.writeln("<input name="+html.rquote("acl")+
			" type="+html.rquote("HIDDEN")+" value="+
			html.rquote(key)+">");
		out.writeln("<center><table border=2>");
		out.writeln("<tr><td align=right>Name</td>");
		out.writeln("<td><input name="+html.rquote("desc")+
			" type="+html.rquote("TEXT")+
			" size="+html.rquote("40")+" align=left value="+
			html.rquote(desc)+"></td></tr>");
		out.writeln("<tr><td align=right>Login page</td>");
		out.writeln("<td><input name="+html.rquote("loginfile")+
			" type="+html.rquote("TEXT")+
			" size="+html.rquote("40")+" align=left value="+
			html.rquote(loginfile)+"></td></tr>");
		out.writeln("<tr><td align=right>Allow self-registration</td>");
		// Browsers submit a checkbox only when it is ticked, and hadmin reads the open flag from
		// whether the field is present.
		out.write("<td><input name="+html.rquote("open")+
			" type="+html.rquote("CHECKBOX"));
		if(open) out.writeln(" checked></td></tr>");
		else out.writeln("></td></tr>");
		out.writeln("<tr><td align=right>Show members</td>");
		// Ticking this makes hadmin show the membership page rather than the overview of all lists
		// after saving.
		out.write("<td><input name="+html.rquote("gotomembers")+
			" type="+html.rquote("CHECKBOX")+"></td></tr>");
		out.writeln("</table>");

		out.writeln("<table border=2><tr>");
		out.writeln("<td><input name="+html.rquote("button")+
			" type="+html.rquote("RESET")+
			" value="+html.rquote("Reset")+" align=middle></td>");
		out.writeln("<td><input name="+html.rquote("button")+
			" type="+html.rquote("SUBMIT")+
			" value="+html.rquote("Save")+" align=middle></td>");
		out.writeln("</tr></table></center></form>");
		admin.gmiddle(out);
		admin.ghelpbutton("/vq/server/docs/other/security.html#aclform",out);
		admin.gend(out);
	}

	/**
	 * True if user is a direct user member or is found inside a nested list. parent holds the keys
	 * of the lists already searched, one a line; callers pass this list's own key. A nested list
	 * named there is skipped, so lists that contain each other in a cycle stop recursing.
	 */
	boolean ismember(String user,String parent)
	{
		boolean found=false;
		aclentry c=(aclentry)members.getfirst();
		while(found==false&&c!=null) {
			if(c.acl) {
				if(("\n"+parent+"\n").indexOf("\n"+c.key+"\n")<0) {
					acl a=(acl)(console.acls.getentry(c.key));
					if(a!=null) found=a.ismember(user,parent+"\n"+c.key);
				}
			} else if(c.key.equals(user)) found=true;
			c=(aclentry)c.next;
		}
		return found;
	}

	void hadmin(kvlist h, vqos out) throws IOException
	{
		// Both fields are required; if either is absent nothing changes and an error page is
		// shown.
		String rdesc=h.getvalue("desc");
		String rloginfile=h.getvalue("loginfile");
		if(rdesc==null||rloginfile==null) admin.gerror("",out);
		else {
			if(rdesc.equals(desc)==false) {
				desc=rdesc;
				console.changed=true;
				// console.acls is kept sorted by description, so a renamed list is removed and
				// reinserted at its new place; a newacl object is not in the collection yet and is
				// inserted by addnewacl below instead.
				if(key.equals("newacl")==false) {
					console.acls.delentry(this);
					console.acls.addacl(this);
				}
			}
			// Login paths are made absolute, e.g. login.html becomes /login.html, while an empty
			// value stays empty.
			if(rloginfile.equals("")==false&&rloginfile.startsWith("/")==false) rloginfile="/"+rloginfile;
			if(rloginfile.equals(loginfile)==false) {
				loginfile=rloginfile;
				console.changed=true;
			}
			// No open field means the box was unticked; changed is set only when the flag actually
			// flips.
			if(h.getentry("open")==null) {
				if(open==true) {
					open=false;
					console.changed=true;
				}
			} else if(open==false) {
				open=true;
				console.changed=true;
			}
			// Only here does a new list get a real acl<n> key and join console.acls, so leaving
			// the form unsaved adds nothing.
			if(key.equals("newacl")) console.acls.addnewacl(this);
			if(h.getentry("gotomembers")!=null) gmembers(out);
			else console.acls.gadmin(out);
		}
	}

	void gmembers(vqos out) throws IOException
	{
		admin.gstart("",key+": "+desc,out);
		out.writeln("<center><table border=0>");
		out.writeln("<tr><td align=center><b>Members</b></td><td></td><td align=center><b>Non-Members</b></td></tr>");
		out.writeln("<tr><td>");
		out.writeln("<form method=post action="+html.rquote("/admin")+">");
		out.writeln("<input name="+html.rquote("page")+
			" type="+html.rquote("HIDDEN")+" value=acls>");
		out.writeln("<input name="+html.rquote("action")+
			" type="+html.rquote("HIDDEN")+" value=editmembers>");
		out.writeln("<input name="+html.rquote("acl")+
			" type="+html.rquote("HIDDEN")+" value="+
			html.rquote(key)+">");
		// The left select holds current members and the right one everything else; hmembers reads
		// the posted values by these two names.
		out.writeln("<select name="+html.rquote("members")+
			" size="+html.rquote("10")+
			" MULTIPLE>");
		// option values are prefixed with "u" for users and "a" for ACLs
		user u=(user)console.users.getfirst();
		while(u!=null) {
			// Users are listed first in console.users order, then nested lists in console.acls
			// order.
			if(getmember(u.key,false)!=null)
				out.writeln("<option value=u"+u.key+
					">"+text(String.valueOf(u.id))+": "+text(String.valueOf(u.name)));
			u=(user)u.next;
		}
		acl a=(acl)console.acls.getfirst();
		while(a!=null) {
			if(getmember(a.key,true)!=null)
				out.writeln("<option value=a"+a.key+
					">"+text(a.desc));
			a=(acl)a.next;
		}
		out.writeln("</select>");
		out.writeln("<p>");
		// These button values are the exact strings hmembers compares against, so changing one
		// here needs the same change there.
		out.writeln("<center><input name="+html.rquote("button")+
			" type="+html.rquote("SUBMIT")+
			" value="+html.rquote("Show member")+"></center>");
		out.writeln("</td><td>");
		out.writeln("<input name="+html.rquote("button")+
			" type="+html.rquote("SUBMIT")+
			" value="+html.rquote("Remove>>")+"><br>");
		out.writeln("<input name="+html.rquote("button")+
			" type="+html.rquote("SUBMIT")+
			" value="+html.rquote("<<Add")+">");
		out.writeln("</td>");
		out.writeln("<td><select name="+html.rquote("nonmembers")+
			" size="+html.rquote("10")+
			" MULTIPLE>");
		u=(user)console.users.getfirst();
		while(u!=null) {
			if(members.getentry(u.key)==null)
				out.writeln("<option value=u"+u.key+
					">"+text(String.valueOf(u.id))+": "+text(String.valueOf(u.name)));
			u=(user)u.next;
		}
		a=(acl)console.acls.getfirst();
		while(a!=null) {
			// The list itself is left out so it is never offered as its own member.
			if(members.getentry(a.key)==null&&a!=this)
				out.writeln("<option value=a"+a.key+
					">"+text(a.desc));
			a=(acl)a.next;
		}
		out.writeln("</select>");
		out.writeln("<p>");
		out.writeln("<center><input name="+html.rquote("button")+
			" type="+html.rquote("SUBMIT")+
			" value="+html.rquote("Show non-member")+"></center>");
		out.writeln("</td></tr></table></center>");
		admin.gmiddle(out);
		admin.ghelpbutton("/vq/server/docs/other/security.html#aclmembers",out);
		out.writeln("<br>");
		admin.gserversbutton(out);
		admin.gserverbuttons(console.mainserver,out);
		admin.gusersbutton(out);
		admin.gaclsbutton(out);
		admin.gmimetypesbutton(out);
		admin.gsessionsbutton(out);
		admin.gsettingsbutton(out);
		admin.gotherbutton(out);
		out.writeln("<br>");
		admin.gvqhomebutton(out);
		admin.gend(out);
	}

	public void save(vqos out) throws IOException
	{
		// Fields use the same headers the vqis constructor reads, with members inside a nested
		// members block as acl or user fields in list order.
		out.writeln();
		out.openblock(key);
		out.writefield("description",desc);
		out.writefield("loginpage",loginfile);
		out.writefield("owner",owner);
		out.writebool("open",open);
		out.openblock("members");
		aclentry c=(aclentry)members.getfirst();
		while(c!=null) {
			c.save(out);
			c=(aclentry)c.next;
		}
		out.closeblock();
		out.closeblock();
	}

	/**
	 * Used for a fresh list; members start empty and the other fields keep their defaults.
	 */
	acl(String key,String desc)
	{
		super(key);
		this.desc=desc;
	}

	/**
	 * Escapes the five HTML special characters, e.g. a<b & 'c' becomes a&lt;b &amp; &#39;c&#39;.
	 * Null stays null.
	 */
	static String text(String s)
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

	acl(String akey,vqis in) throws IOException
	{
		super(akey);
		// Reads header and data pairs until readheader returns null; an unknown header still has
		// its data read and dropped so the stream stays in step.
		String header=in.readheader();
		while(header!=null) {
			if(header.equals("description")) desc=in.readdata();
			else if(header.equals("loginpage")) loginfile=in.readdata();
			else if(header.equals("owner")) owner=in.readdata();
			else if(header.equals("open")) open=in.readbool();
			else if(header.equals("members")) {
				// Members are appended after the current last entry, so they keep the order they
				// were saved in.
				String subheader=in.readheader();
				while(subheader!=null) {
					if(subheader.equals("acl"))
						members.addentry(new aclentry(in.readdata(),true),members.getlast());
					else if(subheader.equals("user"))
						members.addentry(new aclentry(in.readdata(),false),members.getlast());
					else in.readdata();
					subheader=in.readheader();
				}
			} else in.readdata();
			header=in.readheader();
		}
	}
    
	void hmembers(kvlist h, vqos out) throws IOException
	{
		String button=null;
		kventry k;

		// Without a button value nothing is changed; otherwise each branch matches one button
		// written by gmembers.
		button=h.getvalue("button");
		if(button==null) admin.gerror("",out);
		else {
			if(button.equals("Show member")) {
				k=(kventry)(h.getentry("members"));
				if(k!=null) {
					// Only the first selected value is shown; its first letter picks a user for u
					// and a list otherwise, and substring(1) strips it, e.g. u42 looks up user 42.
					if(k.value.startsWith("u")) {
						user u=(user)console.users.getentry(k.value.substring(1,k.value.length()));
						if(u!=null) u.gadmin(out);
					} else {
						acl a=(acl)console.acls.getentry(k.value.substring(1,k.value.length()));
						if(a!=null) a.gadmin(out);
					}
				}
			} else if(button.equals("Remove>>")) {
				k=(kventry)(h.getentry("members"));
				while(k!=null) {
					aclentry a;
					// The prefix chooses the kind, so a list and a user sharing a key are removed
					// independently.
					if(k.value.startsWith("u")) a=getmember(k.value.substring(1,k.value.length()),false);
					else a=getmember(k.value.substring(1,k.value.length()),true);
					if(a!=null) { 
						members.delentry(a);
						console.changed=true;
					}
					// Deleting each handled entry from h lets the next getentry call return the
					// next selected value; a value with no matching member is skipped without
					// change.
					h.delentry(k);
					k=(kventry)(h.getentry("members"));
				}
				gmembers(out);
			} else if(button.equals("<<Add")) {
				k=(kventry)(h.getentry("nonmembers"));
				while(k!=null) {
					// A value already present as the same kind is not added twice; values starting
					// with neither u nor a add nothing, and new members go to the end of the list.
					if(getmember(k.value.substring(1,k.value.length()),k.value.startsWith("a"))==null) {
						if(k.value.startsWith("u")) {
							user u=(user)(console.users.getentry(k.value.substring(1,k.value.length())));
							if(u!=null) {
								members.addentry(new aclentry(u.key,false),members.getlast());
								console.changed=true;
							}
						} else if(k.value.startsWith("a")) {
							acl a=(acl)(console.acls.getentry(k.value.substring(1,k.value.length())));
							if(a!=null) {
								members.addentry(new aclentry(a.key,true),members.getlast());
								console.changed=true;
							}
						}
					}
					h.delentry(k);
					k=(kventry)(h.getentry("nonmembers"));
				}
				gmembers(out);
			} else if(button.equals("Show non-member")) {
				// Same lookup as Show member, applied to the first selected non-member.
				k=(kventry)(h.getentry("nonmembers"));
				if(k!=null) {
					if(k.value.startsWith("u")) {
						user u=(user)console.users.getentry(k.value.substring(1,k.value.length()));
						if(u!=null) u.gadmin(out);
					} else {
						acl a=(acl)console.acls.getentry(k.value.substring(1,k.value.length()));
						if(a!=null) a.gadmin(out);
					}
				}
			} else admin.gerror("",out);
		}
	}
}
