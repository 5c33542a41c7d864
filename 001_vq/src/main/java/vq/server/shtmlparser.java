/*
 * Serves text read from the request body with servlet tags expanded. doGet copies characters
 * through, and at each '<' ptag reads the tag; exptag then either re-emits it or, for a servlet
 * tag, runs pservlet. pservlet consumes the input up to the closing /servlet tag while gathering
 * param tags, finds the named servlet through the context's listener, and splices whatever that
 * servlet wrote into its hook buffer into the output. All of them share one BufferedReader, so
 * each parse step leaves the reader just after what it consumed.
 */
package vq.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import vq.utils.kventry;
import vq.utils.kvlist;
import vq.utils.tag;

class shtmlparser extends HttpServlet {
  static char sp=' ';
  static char eq='=';

  /**
   * Any other tag is rebuilt from its raw source, so it comes out as read, except that nested tags
   * have been replaced by the placeholder text.
   */
  String exptag(HttpServletRequest sreq,HttpServletResponse sres,tag t,BufferedReader br) throws IOException {
    if(t.name.equals("servlet")) return pservlet(sreq,sres,t,br); else
        return "<"+t.source+'>';
  }

  /**
   * name and code are removed from the tag's modifiers once read; an absent name leaves an empty
   * string, which is then looked up like any other name.
   */
  String pservlet(HttpServletRequest sreq,HttpServletResponse sres,tag t,BufferedReader br) throws IOException {
  // Read in the stuff between tags

    kventry ent=(kventry) t.modifiers.getentry("name");
    String servletname="";
    if(ent!=null) {
      servletname=ent.value;
      t.modifiers.delentry(ent);
    }

    ent=(kventry) t.modifiers.getentry("code");
    String code="";
    if(ent!=null) {
      code=ent.value;
      t.modifiers.delentry(ent);
    }

    int tch;
    kvlist pl=new kvlist();
    boolean cont=true;
    char ch;
    tag lt;
    tch=br.read();

    // Everything up to /servlet or the end of input is consumed; text and tags other than param
    // are dropped, so nothing between the tags reaches the output.
    while(cont) {
      if(tch==-1) {
        cont=false;
      } else {
        ch=(char) tch;
        if(ch=='<') {
          lt=ptag(br);
          // Check for /servlet or new param
          if(lt.name.equals("/servlet")) cont=false;
          else if(lt.name.equals("param")) {
          // Parameter definition
            pl.adddata(lt.modifiers.getvalue("name"),lt.modifiers.getvalue("value"));
          } // end if
        } // end if
        if(cont) tch=br.read();
      } // end else
    } // end while

    try {
      ServletContext scontext=getServletConfig().getServletContext();
      sinst si=((listener) scontext).getsinst(servletname);
      if(si!=null) {
        // The hook carrying the params is passed as both request and response; the servlet's
        // output is taken from its buffer, which gives an empty string if it wrote nothing.
        shtmlhook ser=new shtmlhook(servletname,sreq,sres,pl);
        si.service(ser,ser);
        if(ser.buffer!=null) return ser.buffer.toString(); else return "";
      }
    } catch(Exception ex) {
      // Errors are written into the page as text, and the rest of the response still goes out.
      return "Servlet error: "+ex;
    }
    return "Unknown servlet!";
  }

  /**
   * Reads from just after '<' up to '>' or the end of input; a nested '<' is consumed recursively
   * and replaced in the source by a placeholder.
   */
  tag ptag(BufferedReader br) throws IOException {
  // Read in the tag
    tag t=new tag();
    int n;
    StringBuffer out=new StringBuffer();
    n=br.read();
    while(n!=-1 && ((char) n)!='>') {
      if(((char) n)=='<') {	// embedded tag
        out.append("**Embedded tag**");
        ptag(br);
      } else out.append((char) n);
      n=br.read();
    }
    t.source=out.toString();

    // The source keeps its original spacing; parsing works on a trimmed copy
    String src=t.source.trim();
    n=src.indexOf(' ');
    if(n!=-1) {
      t.name=src.substring(0,n).toLowerCase();
    } else {
      t.name=src.toLowerCase();
      n=src.length();
    }

    StringBuffer tname;
    StringBuffer tval;
    // Only spaces separate parts, and quotes are kept: param name="x" value=5 gives tag name param
    // with modifiers name "x" (quotes included) and value 5. The tag name is lowercased, but
    // modifier names are not.
    while(n<src.length()) {
      n=pspaces(n,src);
      tname=new StringBuffer();
      while(n<src.length() && src.charAt(n)!=eq && src.charAt(n)!=sp) {
        tname.append(src.charAt(n));
        n++;
      }
      tval=new StringBuffer();

      if(n < src.length() && src.charAt(n)==eq) {
      // Process value
        n++;
        while(n<src.length() && src.charAt(n)!=sp) {
          tval.append(src.charAt(n));
          n++;
        }
      }
      t.modifiers.adddata(tname.toString(),tval.toString());
    }
    return t;
  }

  /**
   * Returns the index of the first non-space at or after n, or the string length if there is none.
   */
  int pspaces(int n,String t) {
    while(n<t.length()) {
      if(t.charAt(n)!=sp) return n;
      n++;
    }
    return n;
  }

  public void doGet(HttpServletRequest sreq,HttpServletResponse sres) throws ServletException,IOException {
    BufferedReader br=sreq.getReader();
    int tch;
    char ch;
    PrintWriter out=sres.getWriter();
    tch=br.read();
    while(tch!=-1) {
      ch=(char) tch;
      if(ch=='<') out.print(exptag(sreq,sres,ptag(br),br)); else
        out.print(ch);
      tch=br.read();
    }
    // The writer is flushed but left open.
    out.flush();
  }

  /**
   * Follows the same rules as ptag but works on a string: the leading word is skipped and only the
   * parameters are returned.
   */
  kvlist ptagpars(String tag) {
  // Process the tag parameters. All assumed to be string at this level.
    int i=0;
    kvlist l=new kvlist();
    i=pspaces(i,tag);
    StringBuffer tname=new StringBuffer();
    while(i<tag.length() && tag.charAt(i)!=sp) {
      tname.append(tag.charAt(i++));
    }

    StringBuffer pname;
    StringBuffer pval;
    while(i<tag.length()) {

      // Process parameter names - everything up to an equals or space
      i=pspaces(i,tag);
      pname=new StringBuffer();
      while(i<tag.length() && tag.charAt(i)!=eq && tag.charAt(i)!=sp) {
        pname.append(tag.charAt(i));
        i++;
      }

      // Process values - everything after the equals up to the next space
      pval=new StringBuffer();
      if(i < tag.length() && tag.charAt(i)==eq) {
        i++;
        while(i<tag.length() && tag.charAt(i)!=sp) {
          pval.append(tag.charAt(i));
          i++;
        }
      }
      l.adddata(pname.toString(),pval.toString());
    }
    return l;
  }

  public String getServletInfo() { return "vqServer SHTML parser servlet v1.06"; }
}
