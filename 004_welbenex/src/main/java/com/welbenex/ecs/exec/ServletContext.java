package com.welbenex.ecs.exec;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The Context of a program that the servlet runner (com.welbenex.ecs.run.servlet)
 * runs for one request.  What the program DISPLAYs, the standard output of the
 * request's thread, is the response: gzip-compressed when the servlet is set up
 * with gzip and the client accepts it.  STOP RUN ends the request, not the server.
 */
public class ServletContext extends Context
{
  private static final ThreadLocal<OutputStream> requestOutput = new ThreadLocal<OutputStream>();
  private static PrintStream systemOut;

  public ServletContext(
    HttpServlet servlet, HttpServletRequest request, HttpServletResponse response,
    boolean gzip, boolean log
  )
  {
    super( "servlet" );
    endRequest();

    // servlet_init and servlet_destroy run without a request
    if( response == null ) return;

    try
    {
      OutputStream out = response.getOutputStream();
      String accept = request != null ? request.getHeader( "Accept-Encoding" ) : null;

      if( gzip && accept != null && accept.contains( "gzip" ) )
      {
        response.setHeader( "Content-Encoding", "gzip" );
        out = new GZIPOutputStream( out, true );
      }

      requestOutput.set( out );
      redirectSystemOut();

      if( log )
        servlet.log( "ServletContext: the output of this thread goes to the response, gzip=" +
          (out instanceof GZIPOutputStream) );
    }

    catch( IOException e )
    {
      if( log ) servlet.log( "ServletContext: no output stream for the response", e );
    }
  }

  /**
   * A program in a servlet may not end the server's JVM.
   */
  @Override
  public boolean canExit()
  {
    return false;
  }

  /**
   * The request of this thread is over: its output is finished and the thread's
   * standard output is the server's again.
   */
  public static void endRequest()
  {
    OutputStream out = requestOutput.get();
    requestOutput.remove();

    try
    {
      if( out instanceof GZIPOutputStream ) ((GZIPOutputStream) out).finish();
      else if( out != null ) out.flush();
    }

    catch( IOException e ) {}
  }

  private static synchronized void redirectSystemOut()
  {
    if( systemOut != null ) return;
    systemOut = System.out;

    System.setOut( new PrintStream( new OutputStream()
    {
      private OutputStream target()
      {
        OutputStream out = requestOutput.get();
        return out != null ? out : systemOut;
      }

      @Override
      public void write( int b ) throws IOException
      {
        target().write( b );
      }

      @Override
      public void write( byte[] b, int off, int len ) throws IOException
      {
        target().write( b, off, len );
      }

      @Override
      public void flush() throws IOException
      {
        target().flush();
      }
    }, true ) );
  }
}
