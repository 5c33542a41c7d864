/*
 * Declares the accessors a servlet uses to read one incoming request: attributes, body length,
 * type, stream or reader, form parameters, protocol, scheme, and the client and server names,
 * addresses and port.
 */
package javax.servlet;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Enumeration;

public interface ServletRequest 
{
    public Object getAttribute(String s);
    public int getContentLength();
    public String getContentType();
    public ServletInputStream getInputStream() throws IOException;
    public String getParameter(String s);
    public Enumeration getParameterNames();
    public String[] getParameterValues(String s);
    public String getProtocol();
    public BufferedReader getReader() throws IOException;
    public String getRealPath(String s);
    public String getRemoteAddr();
    public String getRemoteHost();
    public String getScheme();
    public String getServerName();
    public int getServerPort();
}
