/*
 * Runs an XML PARSE statement. It builds a SAX parser, feeds it the document from a Reader or
 * InputStream, and turns each SAX callback into an event performed by the user's processing
 * procedure. Before each perform, the XML special registers in the shared context (event name,
 * text and XML-CODE) are written, and the procedure may stop the parse by leaving the code nonzero
 * or negative. Parser, setup and I/O failures become EXCEPTION events. The procedure must set the
 * code back to zero for the parse to go on; otherwise a RuntimeException is thrown and kept in
 * reported so parse() does not report it again.
 */
package com.welbenex.ecs.exec;

import java.io.InputStream;
import java.io.Reader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Implement the xml parse (event processing) statement for XML
 */

class XmlParseAction implements XmlParseConstants, ContentHandler, ErrorHandler
{
   /**
    * The procedure performed for every event; its context holds the special registers that are
    * written just before each perform.
    */
   private ProcedurePointer processingCode;
   private Context context;
   /**
    * Each constructor sets only one of reader or inputStream; parse() uses the reader when it is
    * non-null and the stream otherwise.
    */
   private Reader reader;
   private InputStream inputStream;
   /**
    * Matched by setOptions; null leaves the factory's defaults in place.
    */
   private String options;
   /**
    * Sent as the text of START-OF-DOCUMENT, with null sent as empty text, and cleared afterwards.
    */
   private String data;
   
   /**
    * Only the "ws:" option sets this, so ignorable whitespace is dropped unless it is asked for.
    */
   private boolean featureWhitespace;
   
   private XMLReader xmlReader;

   // the exception that ends the parse after its EXCEPTION event was performed
   private RuntimeException reported;
   
   /**
    * Resetting the registers here means no value already in the context is seen by the first
    * event.
    */
   public XmlParseAction(Reader pReader, ProcedurePointer pProcessingCode, String pOptions, String pData)
   {
      processingCode = pProcessingCode;
      reader = pReader;
      options = pOptions;
      data = pData;
      context = processingCode.getContext();
      context.resetXmlSpecialRegisters();
   }
   
   public XmlParseAction(InputStream pInputStream, ProcedurePointer pProcessingCode, String pOptions, String pData)
   {
      processingCode = pProcessingCode;
      inputStream = pInputStream;
      options = pOptions;
      data = pData;
      context = processingCode.getContext();
      context.resetXmlSpecialRegisters();
   }
   
   /**
    * Each option is found as a substring of the lower-cased string, so "NoVal:" and "noval:" match
    * alike. Every negated form is tested first because it contains the positive one: "nons:"
    * contains "ns:", so testing "ns:" first would turn namespace awareness on for "nons:". Each
    * setting has its own try, so one that throws goes to handleException without aborting, and the
    * later options are still tried unless the procedure's response makes processException throw.
    */
   private boolean setOptions(Object passSpf, String options)
   {
      if (options == null)
      {
         return false;
      }
      
      SAXParserFactory spf = (SAXParserFactory)passSpf;
      String locase = options.toLowerCase();
      
      try
      {
         if (locase.indexOf("nons:") >= 0)
         {
            spf.setNamespaceAware(false);
         }
         else if (locase.indexOf("ns:") >= 0)
         {
            spf.setNamespaceAware(true);
         }
      }
      catch (Throwable t)
      {
         if (handleException(t))
         {
            return true;
         }
      }
      
      try
      {
         if (locase.indexOf("nonsp:") >= 0)
         {
            spf.setFeature("http://xml.org/sax/features/namespace-prefixes", false);
         }
         else if (locase.indexOf("nsp:") >= 0)
         {
            spf.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
         }
      }
      catch (Throwable t)
      {
         if (handleException(t))
         {
            return true;
         }
      }
      
      try
      {
         if (locase.indexOf("noint:") >= 0)
         {
            spf.setFeature("http://xml.org/sax/features/string-interning", false);
         }
         else if (locase.indexOf("int:") >= 0)
         {
            spf.setFeature("http://xml.org/sax/features/string-interning", true);
         }
      }
      catch (Throwable t)
      {
         if (handleException(t))
         {
            return true;
         }
      }
      
      try
      {
         if (locase.indexOf("noval:") >= 0)
         {
            spf.setValidating(false);
         }
         else if (locase.indexOf("val:") >= 0)
         {
            spf.setValidating(true);
         }
      }
      catch (Throwable t)
      {
         if (handleException(t))
         {
            return true;
         }
      }
      
      try
      {
         if (locase.indexOf("nogen:") >= 0)
         {
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
         }
         else if (locase.indexOf("gen:") >= 0)
         {
            spf.setFeature("http://xml.org/sax/features/external-general-entities", true);
         }
      }
      catch (Throwable t)
      {
         if (handleException(t))
         {
            return true;
         }
      }
      
      try
      {
         if (locase.indexOf("nopar:") >= 0)
         {
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         }
         else if (locase.indexOf("par:") >= 0)
         {
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", true);
         }
      }
      catch (Throwable t)
      {
         if (handleException(t))
         {
            return true;
         }
      }
      
      try
      {
         if (locase.indexOf("nows:") >= 0)
         {
            featureWhitespace = false;
         }
         else if (locase.indexOf("ws:") >= 0)
         {
            featureWhitespace = true;
         }
      }
      catch (Throwable t)
      {
         if (handleException(t))
         {
            return true;
         }
      }
      
      return false;
   }
   
   /**
    * Reports t, if any, without aborting; it returns false unless processException itself throws.
    */
   private boolean handleException(Throwable t)
   {
      return handleException(t, false);
   }
   
   /**
    * With shouldAbort set, this never returns. For a non-null t, the EXCEPTION event runs first
    * and the thrown exception is stored in reported so parse() can recognise it; a null t throws a
    * generic exception instead. Without shouldAbort it returns false.
    */
   private boolean handleException(Throwable t, boolean shouldAbort)
   {
      if (t != null)
      {
         processException(t);
         if (shouldAbort)
         {
            throw reported = new RuntimeException(t.toString());
         }
      }
      
      if (shouldAbort)
      {
         throw new RuntimeException("XML EXCEPTION");
      }
      
      return shouldAbort;
   }
   
   /**
    * The JAXP 1.4 factory is tried first and XMLReaderFactory is the fallback. Only the first path
    * applies the options, so with the fallback reader settings such as "ws:" or "val:" have no
    * effect. If the fallback throws too, its failure is the one reported, and parsing aborts.
    */
   public void parse()
   {
      try
      {
         createParser14();
      }
      catch (Throwable cannotCreate14Parser)
      {
         try
         {
            createParser13();
         }
         catch (Throwable cannotCreate13Parser)
         {
            if (handleException(cannotCreate13Parser, true))
            {
               return;
            }
         }
         
         // The original 1.4 failure is reported when the fallback returned without a reader.
         if (xmlReader == null)
         {
            if (handleException(cannotCreate14Parser, true))
            {
               return;
            }
         }
      }
      
      try
      {
         // Registering this object as both handlers sends content callbacks to process() and
         // parser errors to handleException.
         xmlReader.setContentHandler(this);
         xmlReader.setErrorHandler(this);
         if (reader != null)
         {
            xmlReader.parse(new InputSource(reader));
         }
         else
         {
            xmlReader.parse(new InputSource(inputStream));
         }
      }
      catch (Throwable t)
      {
         // an error the processing procedure has already had as its EXCEPTION event is not
         // reported a second time
         if (t == reported)
         {
            throw reported;
         }
         // Any other failure, such as an I/O error or a parse error raised by the parser itself,
         // becomes one EXCEPTION event and then aborts.
         if (handleException(t, true))
         {
            return;
         }
      }
   }
   
   public void createParser14() throws Exception
   {
      // JAXP Version 1.4
      SAXParserFactory spf = SAXParserFactory.newInstance();
      // external entities are off unless enabled through the options
      try
      {
         spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
         spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      }
      catch (Exception e)
      {
         // feature not supported by this parser
      }
      // This runs after the defaults above, so "gen:" or "par:" in the options can turn external
      // entities back on; the result is ignored.
      setOptions(spf, options);
      SAXParser saxParser = spf.newSAXParser();
      xmlReader = saxParser.getXMLReader();
   }
   
   public void createParser13() throws Exception
   {
      // JAXP Version 1.3
      try
      {
         // Uses the SAX reader chosen by the system configuration, and falls back to the named
         // Xerces class when that fails.
         xmlReader = XMLReaderFactory.createXMLReader();
      }
      catch (Throwable t)
      {
         xmlReader = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
      }
      try
      {
         xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
         xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      }
      catch (Exception e)
      {
         // feature not supported by this parser
      }
   }

   /**
    * Recoverable errors stop the parse like fatal ones, because handleException with abort set
    * always throws after the EXCEPTION event.
    */
   public void error(SAXParseException error) 
   {
      if (handleException(error, true))
      {
      }
   }

   public void fatalError(SAXParseException error) 
   {
      handleException(error, true);
      throw new RuntimeException(error.toString());
   }

   /**
    * Warnings are reported as code-100 EXCEPTION events but do not abort. Parsing continues once
    * the procedure sets XML-CODE to zero; otherwise processException throws.
    */
   public void warning(SAXParseException error) 
   {
      if (handleException(error, false))
      {
      }
   }
   
   private void process(String xmlEvent)
   {
      process(xmlEvent, "");
   }
   
   /**
    * XML-CODE is zeroed before each perform, and afterwards a negative value stops the parse. For
    * the events sent from this class, -1 is let through here: -1 returns normally, while -2 throws
    * "XML USER EXCEPTION -2".
    */
   private void process(String xmlEvent, String xmlText)
   {
      Numeric xmlCode = context.getXmlCode();
      context.setXmlEvent(xmlEvent);
      context.setXmlText(xmlText);
      xmlCode.move(0);
      processingCode.perform();
      
      // Perform a check for an exception thrown by the "user processing code", this is as opposed
      // to exceptions thrown as part of processing the parser.
      int xmlCodeValue = xmlCode.toInt();
      if (xmlCodeValue < 0 && (xmlEvent == "EXCEPTION" || xmlCodeValue != -1))
      {
         throw new RuntimeException("XML USER EXCEPTION " + xmlCodeValue);
      }
   }
   
   /**
    * The throwable is mapped to a code: SAXParseException gives 100, other runtime exceptions 600,
    * other checked exceptions 500, and non-Exception throwables such as Errors 700. A SAXException
    * that is not a SAXParseException produces no event at all.
    */
   private void processException(Throwable t)
   {
       // Let the user know if an exception has occurred
       if (t instanceof SAXException)
       {
          if (t instanceof SAXParseException)
          {
             processException(100, t.toString());
          }
       }
       // Other exceptions: runtime (600) or checked (500)
       else if (t instanceof Exception)
       {
          if (t instanceof RuntimeException)
          {
             processException(600, t.toString());
          }
          else
          {
             processException(500, t.toString());
          }
       }
       // Unexpected throwable category
       else
       {
          processException(700, t.toString());
       }
   }
   
   private void processException(int exceptionCode)
   {
      processException(exceptionCode, "");
   }
   
   /**
    * The code is preloaded with exceptionCode, so a procedure that leaves it unchanged stops the
    * parse. For example, 100 left as is throws "XML RUNTIME EXCEPTION 100", and only a reset to
    * zero lets the caller go on.
    */
   private void processException(int exceptionCode, String xmlText)
   {
      Numeric xmlCode = context.getXmlCode();
      context.setXmlEvent("EXCEPTION");
      context.setXmlText(xmlText);
      xmlCode.move(exceptionCode);
      processingCode.perform();
      
      // Perform a check for an exception thrown by the user processing code, this is as opposed
      // to exceptions thrown as part of processing the parser itself.
      int xmlCodeValue = xmlCode.toInt();
      if (xmlCodeValue != 0)
      {
         throw reported = new RuntimeException("XML RUNTIME EXCEPTION " + xmlCodeValue);
      }
   }
   
   /**
    * The caller's data goes out once, as this event's text, and is then dropped.
    */
   public void startDocument()
   {
      if (data == null)
      {
         data = "";
      }
      
      process("START-OF-DOCUMENT", data);
      data = null;
   }

   public void endDocument()
   {
      process("END-OF-DOCUMENT");
      data = null;
   }

   /**
    * localName may be empty, for instance when namespaces are off, so qName supplies the name.
    * When neither exists, the element and all its attributes produce no events.
    */
   public void startElement(String namespaceURI, String localName, String qName, Attributes attrs) 
   {
      if (localName == null || localName.length() == 0)
      {
         localName = qName;
      }
      if (localName == null)
      {
         return;
      }
      
      process("START-OF-ELEMENT", localName);
      if (attrs != null)
      {
         int length = attrs.getLength();
         for (int i=0; i < length; ++i)
         {
            localName = attrs.getLocalName(i);
            if (localName == null || localName.length() == 0)
            {
               localName = attrs.getQName(i);
            }
            
            // Each attribute yields a name event followed by a value event; a null value gives the
            // name event only.
            process("ATTRIBUTE-NAME", localName);
            
            String value = attrs.getValue(i);
            if (value != null)
            {
               // A value that is exactly one markup-significant character, such as "&" from &amp;,
               // goes out as ATTRIBUTE-CHARACTER. Every other value, including an empty one, goes
               // out as ATTRIBUTE-CHARACTERS.
               if (value.length() == 1)
               {
                  switch (value.charAt(0))
                  {
                  case '<':
                  case '>':
                  case '&':
                  case '"':
                  case '\'':
                     process("ATTRIBUTE-CHARACTER", value);
                     break;
                  default:
                     process("ATTRIBUTE-CHARACTERS", value);
                     break;
                  }
               }
               else
               {
                  process("ATTRIBUTE-CHARACTERS", value);
               }
            }
         }
      }
   }

   public void endElement(String namespaceURI, String localName, String qName)
   {
      if (localName == null || localName.length() == 0)
      {
         localName = qName;
      }
      if (localName == null)
      {
         return;
      }
      
      process("END-OF-ELEMENT", localName);
   }

   public void startPrefixMapping(String prefix, String uri) 
   {
      // currently not doing anything with this
   }
   
   public void endPrefixMapping(String prefix)
   {
      // currently not doing anything with this
   }
   
   /**
    * Zero-length chunks are skipped. SAX may split one run of text over several calls, and each
    * call becomes its own event.
    */
   public void characters(char[] ch, int start, int length) 
   {
      if (length > 0)
      {
         processCharacters(new String(ch, start, length));
      }
   }

   public void ignorableWhitespace(char[] ch, int start, int length) 
   {
      // Ignorable whitespace is delivered only when the "ws:" option was applied.
      if (featureWhitespace && length > 0)
      {
         processCharacters(new String(ch, start, length));
      }
   }

   private void processCharacters(String xmlText)
   {
      if (xmlText == null)
      {
         return;
      }
      
      // Uses the same single-character rule as attribute values: a lone markup character gets its
      // own event name.
      if (xmlText.length() == 1)
      {
         switch (xmlText.charAt(0))
         {
         case '<':
         case '>':
         case '&':
         case '"':
         case '\'':
            process("CONTENT-CHARACTER", xmlText);
            return;
         }
      }

      process("CONTENT-CHARACTERS", xmlText);
   }

   public void processingInstruction(String target, String data) 
   {
      if (target == null)
      {
         return;
      }

      // The declaration's values are found by text search in a fixed order: version, then
      // encoding, then standalone. The first double quote after the keyword and the next one bound
      // the value, so for data version="1.0" the quotes at positions 8 and 12 give "1.0". Only
      // double-quoted values are looked for, and a missing keyword produces no event.
      if (target.equalsIgnoreCase("xml"))
      {
         if (data != null)
         {
            int index = data.indexOf("version");
            if (index >= 0)
            {
               index = data.indexOf('"', index + 1);
               int finalIndex = data.indexOf('"', index + 1);
               if (index >= 0 && finalIndex > index)
               {
                  process("VERSION-INFORMATION", data.substring(index + 1, finalIndex));
               }
            }
            
            index = data.indexOf("encoding");
            if (index >= 0)
            {
               index = data.indexOf('"', index + 1);
               int finalIndex = data.indexOf('"', index + 1);
               if (index >= 0 && finalIndex > index)
               {
                  process("ENCODING-DECLARATION", data.substring(index + 1, finalIndex));
               }
            }
            
            index = data.indexOf("standalone");
            if (index >= 0)
            {
               index = data.indexOf('"', index + 1);
               int finalIndex = data.indexOf('"', index + 1);
               if (index >= 0 && finalIndex > index)
               {
                  process("STANDALONE-DECLARATION", data.substring(index + 1, finalIndex));
               }
            }
         }
      }
      else
      {
         // Other instructions give a target event and then a data event, with null data sent as
         // empty text.
         process("PROCESSING-INSTRUCTION-TARGET", target);
         if (data == null)
         {
            data = "";
         }
         process("PROCESSING-INSTRUCTION-DATA", data);
      }
   }
   
   /**
    * The locator is not kept, so no event carries a document position.
    */
   public void setDocumentLocator(Locator loc)
   {
   }
   
   /**
    * The skipped entity's name is sent as the event text.
    */
   public void skippedEntity(String name) 
   {
      process("SKIPPED-ENTITY", name);
   }
}
