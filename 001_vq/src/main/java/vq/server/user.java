/*
 * Holds one user's account record (login id, password, contact text, notes, spare fields x1 to x5,
 * access count, three timestamps and owner) under the list key inherited from klentry. The admin
 * pages use it in two round trips. gadmin renders the edit form and hadmin applies the posted
 * values, then either returns to the users list or moves on to gacls. gacls shows a checkbox form
 * over every acl in console.acls, and hacls applies it. Accepted changes set console.changed, and
 * save writes the fields as a keyed block that the vqis constructor reads back.
 */
package vq.server;

import java.io.IOException;
import java.util.Date;

import vq.utils.html;
import vq.utils.klentry;
import vq.utils.kvlist;
import vq.utils.vqis;
import vq.utils.vqos;

/*************************************************************************************************************/
//
//	USER - a user access permission object.
//
/*************************************************************************************************************/

public class user extends klentry {
	/**
	 * id is the login name whose uniqueness is checked through console.users.getuser; the
	 * inherited key is separate, and the value "newuser" marks a record not yet added to the list.
	 */
	String		id="";
	String		name="";
	String		password="";
	String		email="";
	String		address="";
	String		note1="";
	String		note2="";
	String		x1="";
	String		x2="";
	String		x3="";
	String		x4="";
	String		x5="";
	/**
	 * save clears this flag, but no edit in this class sets it; edits flag console.changed
	 * instead.
	 */
	boolean		changed;
	int			accesses;
	/**
	 * All three timestamps start at the same construction instant in epoch milliseconds, so a new
	 * user shows identical dates until a password change or access moves them.
	 */
	long		created=System.currentTimeMillis(), lastaccess=created, pwdchanged=created;
	String		owner="admin";

	public void kill (){
		super.kill();
		}

	/**
	 * The form posts action=edituser with a hidden user=key so the admin handler can route back to
	 * this record; the input names id, name, pwd, email, address, note1 and gotoacls must match
	 * what hadmin reads.
	 */
	protected void gadmin (vqos out) throws IOException {
		admin.gstart ("", "User "+id+": "+name, out);
		out.writeln ("<form method=post action=/admin>");
		out.writeln ("<input name=action type=HIDDEN value=edituser>");
		out.writeln ("<input name=user type=HIDDEN value="+key+">");
		out.writeln ("<center><table border=2>");
		out.writeln ("<tr><td align=right>ID</td>");
		out.writeln ("<td><input name="+html.rquote("id")+" type="+html.rquote("TEXT")+" size="
					   +html.rquote("10")+" align=left value="+html.rquote(id)+"></td></tr>");
		out.writeln ("<tr><td align=right>Name</td>");
		out.writeln ("<td><input name="+html.rquote("name")+" type="+html.rquote("TEXT")+" size="
					   +html.rquote("40")+" align=left value="+html.rquote(name)+"></td></tr>");
		out.writeln ("<tr><td align=right>Password</td>");
		out.writeln ("<td><input name="+html.rquote("pwd")+" type="+html.rquote("PASSWORD")+" size="
					   +html.rquote("40")+" align=left value="+html.rquote(password)+"></td></tr>");
		out.writeln ("<tr><td align=right>email</td>");
		out.writeln ("<td><input name="+html.rquote("email")+" type="+html.rquote("TEXT")+" size="
					   +html.rquote("40")+" align=left value="+html.rquote(email)+"></td></tr>");
		out.writeln ("<tr><td align=right>Address</td>");
		// Textarea contents sit between tags rather than in an attribute, so they go through
		// acl.text instead of html.rquote.
		out.writeln ("<td><textarea cols=40 rows=3 wrap=no align=left name=address>"+acl.text(address)+"</textarea></td></tr>");
		out.writeln ("<tr><td align=right>Notes</td>");
		out.writeln ("<td><textarea cols=40 rows=3 wrap=virtual align=left name=note1>"+acl.text(note1)+"</textarea></td></tr>");
		out.writeln ("<tr><td align=right>First registered</td>");
		// The date rows are display only; hadmin never reads them back.
		out.writeln ("<td align=center>"+console.dirformatter.format (new Date(created))+"</td></tr>");
		out.writeln ("<tr><td align=right>Last Access</td>");
		out.writeln ("<td align=center>"+console.dirformatter.format (new Date(lastaccess))+"</td></tr>");
		out.writeln ("<tr><td align=right>Password changed</td>");
		out.writeln ("<td align=center>"+console.dirformatter.format (new Date(pwdchanged))+"</td></tr>");
		out.writeln ("<tr><td align=right>Show ACLs</td>");
		out.writeln ("<td><input name="+html.rquote("gotoacls")+" type="+html.rquote("CHECKBOX")+"></td></tr>");
		out.writeln ("<tr><td></td></tr>");
		out.writeln ("</table></center>");
		out.writeln ("<center><table border=2><tr>");
		out.writeln ("<td><input name=button type=RESET value=Reset align=middle></td>"); 
		out.writeln ("<td><input name=button type=SUBMIT value=Ok align=middle></td>"); 
		out.writeln ("</tr></table></center>");
		out.writeln ("</form>");
		admin.gmiddle (out);
		admin.ghelpbutton ("/vq/server/docs/other/security.html#userform", out);
		admin.gend (out);
		}

	/**
	 * Checks run in order and stop at the first error page before any field is touched: missing id
	 * or pwd, empty id, id held by another user, then empty password, so a rejected post leaves
	 * the record unchanged.
	 */
	protected void hadmin (kvlist params, vqos out) throws IOException {
		String		id1, data;
		user		connected;

		id1 = params.getvalue ("id");
		data = params.getvalue ("pwd");
		connected = console.users.getuser (id1);
		if ((id1==null)||(data==null)) {
			admin.gerror ("Null id or pwd retrieved.", out);
			return;
			}
		if (id1.equals ("")) {
			admin.gerror ("The ID you entered was invalid. Use the <b>Back</b> "+
											"button on your browser and try again.", out);
			return;
			}
		// Finding this same object is allowed, so resubmitting the unchanged id passes.
		if ((connected!=null)&&(connected!=this)) {
			admin.gerror ("The ID you entered is already in use. Use the <b>Back</b> "+
											"button on your browser and try again.", out);
			return;
			}
		if (data.equals ("")) {
			admin.gerror ("You must enter a password! Use the <b>Back</b> button "+
											"on your browser and try again.", out);
			return;
			}
		// An existing user is removed and re-added so console.users holds it under the new id; a
		// "newuser" record is skipped because addnewuser adds it further down.
		if (!id.equals (id1)) {
			id = id1;
			console.changed = true;
			if (!key.equals("newuser")){
				console.users.delentry (this);
				console.users.adduser (this);
				}
			}
		// A null value means the field was absent from the post and keeps its old value, while an
		// empty string does overwrite it.
		data = params.getvalue ("name");
		if ((data!=null)&&(!name.equals (data))){
			name = data;
			console.changed = true;
			}
		// pwd was already checked to be non-null and non-empty, so pwdchanged only moves when the
		// text differs; resubmitting the prefilled password leaves it alone.
		if (!password.equals (data = params.getvalue ("pwd"))){
			password = data;
			pwdchanged = System.currentTimeMillis();
			console.changed = true;
			}
		data = params.getvalue ("email");
		if ((data!=null)&&(!email.equals (data))){
			email = data;
			console.changed = true;
			}
		data = params.getvalue ("address");
		if ((data!=null)&&(!address.equals (data))) {
			address = data;
			console.changed = true;
			}
		data = params.getvalue ("note1");
		if ((data!=null)&&(!note1.equals (data))){
			note1 = data;
			console.changed = true;
			}
		// A new record joins console.users only after every field has been filled from the post.
		if (key.equals("newuser")){
			console.users.addnewuser (this);
			}
		// An unticked checkbox is not sent at all, so any value here means the box was ticked.
		data = params.getvalue ("gotoacls");
		if (data!=null) {
			gacls (out);
			return;
			}
		console.users.gadmin (out);
		}

	/**
	 * Draws one checkbox per acl, named by that acl's key and prechecked when this user's key is
	 * in its members; the post carries action=editacls, which hacls handles.
	 */
	protected void gacls (vqos out) throws IOException {
		acl		Acl;

		admin.gstart ("", "ACLs for "+name, out);
		out.writeln ("<form method=post action="+html.rquote("/admin")+">");
		out.writeln ("<input name="+html.rquote("page")+" type="+html.rquote("HIDDEN")+" value=users>");
		out.writeln ("<input name="+html.rquote("action")+" type="+html.rquote("HIDDEN")+" value=editacls>");
		out.writeln ("<input name="+html.rquote("user")+" type="+html.rquote("HIDDEN")+" value="
							+html.rquote(key)+">");
		out.writeln ("<center><table border=2>");
		Acl = (acl)console.acls.getfirst();
		while (Acl!=null){
			out.writeln ("<tr><td>");
			out.write ("<input name="+Acl.key+" type="+html.rquote("CHECKBOX")+" align=left");
			if (Acl.members.getentry (key)!=null) out.write (" checked>");
			else out.write (">");
			out.writeln (Acl.desc);
			out.writeln ("</td></tr>");
			Acl = (acl)Acl.next;
			}
		out.writeln ("</table></center>");
		out.writeln ("<center><table border=2><tr>");
		out.writeln ("<td><input name="+html.rquote("button")+" type="+html.rquote("RESET")+" value="
					   +html.rquote("Reset")+" align=middle>");
		out.writeln ("<td><input name="+html.rquote("button")+" type="+html.rquote("SUBMIT")+" value="
					   +html.rquote("Ok")+" align=middle>");
		out.writeln ("</tr></table></center></form>");
		admin.gmiddle (out);
		admin.ghelpbutton ("/vq/server/docs/other/security.html#useracls", out);
		admin.gend (out);
		}

	/**
	 * Walks the same console.acls list that gacls rendered. An acl key missing from params counts
	 * as unticked, so an existing membership is deleted; a present key adds a membership only if
	 * none exists. Only real changes set console.changed, so resubmitting an unchanged form marks
	 * nothing.
	 */
	protected void hacls (kvlist params, vqos out) throws IOException {
		acl			Acl;
		aclentry	Ae2;

		Acl = (acl)console.acls.getfirst();
		while (Acl!=null){
			if (params.getentry (Acl.key)==null){	/* perms revoked */
				Ae2 = (aclentry)Acl.members.getentry (key);
				if (Ae2!=null) {
					Acl.members.delentry (Ae2);
					console.changed = true;
					}
				}
			else{	/* perms granted */
				Ae2 = (aclentry)Acl.members.getentry (key);
				if (Ae2==null){
					Ae2 = new aclentry (key, false);
					// New memberships are appended after the current last member, so the existing
					// order is kept.
					Acl.members.addentry (Ae2, Acl.members.getlast());
					console.changed = true;
					}
				}
			Acl = (acl)Acl.next;
			}
		console.users.gadmin (out);
		}

	/**
	 * The field names written here are the ones the reading constructor matches. Timestamps go out
	 * under the short tags cr, la and pc as raw millisecond numbers, and a blank line separates
	 * this block from the previous one.
	 */
	public void save (vqos out) throws IOException {
		out.writeln ();
		out.openblock (key);
		out.writefield ("id", id);
		out.writefield ("name", name);
		out.writefield ("password", password);
		out.writefield ("email", email);
		out.writefield ("address", address);
		out.writefield ("note1", note1);
		out.writefield ("note2", note2);
		out.writefield ("x1", x1);
		out.writefield ("x2", x2);
		out.writefield ("x3", x3);
		out.writefield ("x4", x4);
		out.writefield ("x5", x5);
		out.writefield ("accesses", String.valueOf (accesses));
		out.writefield ("cr", String.valueOf(created));
		out.writefield ("la", String.valueOf(lastaccess));
		out.writefield ("pc", String.valueOf(pwdchanged));
		out.writefield ("owner", owner);
		out.closeblock ();
		changed = false;
		}

  /**
   * The key "newuser" is what hadmin checks to tell an unsaved record; id starts prefilled with a
   * sample value.
   */
  user(){
    super ("newuser");
    id="smithj";
    }

	/**
	 * Reads header and data pairs until readheader returns null. Unknown headers still have their
	 * data read and dropped, which keeps the stream aligned. Both cr and created set created
	 * (likewise la and lastaccess, pc and pwdchanged), so whichever tag comes last wins. A
	 * non-numeric accesses, cr, la or pc value throws NumberFormatException out of the
	 * constructor.
	 */
	user (String key, vqis in) throws IOException {
		super (key);
		String	infield = in.readheader();
		while (infield!=null){
			if (infield.equals ("id")) id = in.readdata();
			else if (infield.equals ("name")) name = in.readdata();
			else if (infield.equals ("password")) password = in.readdata();
			else if (infield.equals ("email")) email = in.readdata();
			else if (infield.equals ("address")) address = in.readdata();
			else if (infield.equals ("note1")) note1 = in.readdata();
			else if (infield.equals ("note2")) note2 = in.readdata();
			else if (infield.equals ("x1")) x1 = in.readdata();
			else if (infield.equals ("x2")) x2 = in.readdata();
			else if (infield.equals ("x3")) x3 = in.readdata();
			else if (infield.equals ("x4")) x4 = in.readdata();
			else if (infield.equals ("x5")) x5 = in.readdata();
			else if (infield.equals ("accesses")) accesses = Integer.parseInt(in.readdata());
			else if (infield.equals ("cr")) created = Long.parseLong (in.readdata());
			else if (infield.equals ("la")) lastaccess = Long.parseLong (in.readdata());
			else if (infield.equals ("pc")) pwdchanged = Long.parseLong (in.readdata());
			else if (infield.equals ("created")) created = in.readdate();
			else if (infield.equals ("pwdchanged")) pwdchanged = in.readdate();
			else if (infield.equals ("lastaccess")) lastaccess = in.readdate();
			else if (infield.equals ("owner")) owner = in.readdata();
			else in.readdata();
			infield = in.readheader();
			}
		}

	}

/*************************************************************************************************************/
