/*
 * Wraps a servlet for dispatch: servlets implementing SingleThreadModel run one request at a time,
 * and others run concurrently.
 */
package vq.server;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.SingleThreadModel;

import vq.utils.klentry;

// This represents a servlet instance

class sinst extends klentry {
  int port;
  Servlet tservlet;

  /**
   * Synchronized on this sinst, so calls through go never overlap.
   */
  synchronized void go(ServletRequest request,ServletResponse response) throws ServletException,IOException {
  // Ensures single threading on a top level servlet
    tservlet.service(request,response);
  }

  void service(ServletRequest sreq,ServletResponse sres) throws ServletException,IOException {
    if(tservlet instanceof SingleThreadModel) go(sreq,sres); else
      tservlet.service(sreq,sres);
  }

}
