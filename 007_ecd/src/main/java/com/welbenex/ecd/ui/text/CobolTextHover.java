package com.welbenex.ecd.ui.text;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.core.CobolProjectInfo;
import com.welbenex.ecd.debug.core.CDIDebugModel;
import com.welbenex.ecd.debug.core.ICobolStackFrame;
import com.welbenex.ecd.internal.debug.core.model.CDIDebugTarget;
import com.welbenex.ecd.internal.debug.core.model.CDIStackFrame;
import com.welbenex.ecd.internal.debug.core.model.CDIThread;
import com.welbenex.ecd.internal.debug.core.model.CDIVariable;
import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.ECErrorDialog;
import com.welbenex.ecd.internal.ui.coboleditor.CobolEditor;
import com.welbenex.ecd.internal.ui.coboleditor.CobolSourceViewer;
import com.welbenex.ecd.ui.handlers.CobolEditorContextBaseHandler;
import com.welbenex.ecd.ui.handlers.LocationTrackerHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.debug.core.IJavaObject;
import org.eclipse.jdt.debug.core.IJavaThread;
import org.eclipse.jdt.debug.core.IJavaValue;
import org.eclipse.jdt.debug.ui.IJavaDebugUIConstants;
import org.eclipse.jdt.internal.debug.core.model.JDINullValue;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Region;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.FileEditorInput;

public class CobolTextHover implements ITextHover
{ 
	
	private static final String level88 = "com.welbenex.ecs.exec.Level88";
	public static final String IndexVal = "com.welbenex.ecs.exec.Index";
	private static ArrayList<String> CobolReservedWords = new ArrayList<String>();
	protected static final String fgStringName= "java.lang.String"; 
    public static final String PREF_SHOW_HEX_VALUES = IJavaDebugUIConstants.PLUGIN_ID + "javaDebug.showHexValues"; 
    public static final String PREF_SHOW_CHAR_VALUES = IJavaDebugUIConstants.PLUGIN_ID + "javaDebug.showCharValues"; 
    public static final String PREF_SHOW_UNSIGNED_VALUES = IJavaDebugUIConstants.PLUGIN_ID + "javaDebug.showUnsignedValues"; 

	private static final String debugPerspID = "org.eclipse.debug.ui.DebugPerspective";

	HashMap<String,String> copyReplaceMap = new HashMap<String,String>();
	private String hoverword;
	private String wordSelect;
	private String ancestor;
	private String index;
	private int subStart;
	private int subEnd;
	IDocumentPartitioner partitioner;
	static boolean is88 = false;
	
	String declFile="";
	int declLine=0;
	int hoverLine=-1;
	
	String hoverSrcFile="";
	int tabspc=4;
	String cpReplWord=null;
	String actualWord =null;
	String prevLine="";
    boolean fixedFormat = true;
    boolean freeFormat = false;
    boolean isPara = false;
    boolean quotesCleared = false;

    Pattern p1,p2,p3,p6,p7,p8;
    Matcher match1,match2,match3,match6,match7,match8;
	Pattern p4 = Pattern.compile("(^|.*\\s+)\\d+[ ]*");
    Matcher match4 = p4.matcher("");
    Pattern p9 = Pattern.compile("[()|*:&#'\"]");
    Matcher match9 = p9.matcher("");
    Pattern p10 = Pattern.compile("(\"[^\"]*[$\"])|('[^']*')|(\"[^\"]*)|('[^']*)"); 
    Matcher match10 = p10.matcher("");
	StyleRange[] currStyles;
	StyleRange newStyle;
	String _workset;
	ITextViewer _textViewer;
	ArrayList<String[]> _srchProgs;
	ArrayList<String> fromTags=new ArrayList<String>();
	ArrayList<String> toTags=new ArrayList<String>();
	String copyReplaceTag;
	ICobolStackFrame theFrame=null;
		
	public CobolTextHover()
	{
		super();
		if (CobolReservedWords.isEmpty())
		{
			CobolReservedWords.addAll(ICobolReservedWords.CobolStandardWords);
			CobolReservedWords.addAll(ICobolReservedWords.ACUGTWords);
			CobolReservedWords.addAll(ICobolReservedWords.IBMWords);
			CobolReservedWords.addAll(ICobolReservedWords.Cobol85Words);
			CobolReservedWords.addAll(ICobolReservedWords.VaxWords);
			CobolReservedWords.addAll(ICobolReservedWords.RMWords);
			CobolReservedWords.addAll(ICobolReservedWords.HPWords);
			CobolReservedWords.addAll(ICobolReservedWords.DGWords);
		}
	}
	public void setEditor(IEditorPart part)
	{}

 	public String getHoverInfo(ITextViewer viewer, IRegion region) 
	{
		try
		{	
		 	IJavaThread caller = theFrame.getCobolThread().getJavaThread();
		 	if (!caller.isSuspended()) return null;
		 	
			String vstring = getHoverInfo2(viewer,region);
			if ((vstring==null) || vstring.isEmpty() ) return null;

			IJavaObject theObject = (IJavaObject)((CDIVariable)((CDIStackFrame)theFrame).getTopVariable()).getValue();
			
			IJavaValue javaval=null;
			IJavaValue tt =  ((CDIDebugTarget)theFrame.getDebugTarget()).getJavaDebugTarget().newValue(true);
			IJavaValue ss =  ((CDIDebugTarget)theFrame.getDebugTarget()).getJavaDebugTarget().newValue("[COBOL Text Hover]");
			try
			{
				theObject.sendMessage("returnCobolExcepToIDE","(ZLjava/lang/String;)V",new IJavaValue[]{tt,ss},caller,false);
			}
			catch(DebugException dex)
			{
				ECErrorDialog.openError("Editor Hover","returnCobolExcepToIDE", dex);
			}
			IJavaValue hoverword1 = ((CDIDebugTarget)theFrame.getDebugTarget()).getJavaDebugTarget().newValue(hoverword);
			IJavaValue ancestor1 =((CDIDebugTarget)theFrame.getDebugTarget()).getJavaDebugTarget().newValue(ancestor);
			try
			{
				javaval=theObject.sendMessage("_debug_getCobolHoverVariable","(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Object;",new IJavaValue[]{hoverword1,ancestor1},caller,false);
			}
			catch(DebugException dex)
			{
				ECErrorDialog.openError("Editor Hover","_debug_getCobolHoverVariable", dex);
			}
			if (javaval instanceof JDINullValue || javaval == null)
			{
				// no such variable in the running program: report unused 88 levels, sections and paragraphs
				if (is88){
    				return wordSelect+"=[Not Used]";
    			}
    			
				IResource resource=CDIDebugModel.getSourceResource(theFrame);
				if (resource==null) return "Source is External to WorkSpace. IntelliSense not available";
				if (!resource.getProject().isOpen()) return "Source is from a closed Project. IntelliSense not available";
	    		IType tt1 = CobolCore.getMainTypeFromCobolFile(resource);
				if (tt1== null) return "Source is from an unreferenced Project. IntelliSense not available";
				IMethod methods[] = tt1.getMethods();
				String pString="SECTION :";
				String aString = hoverword;
				for (int i=0;i<methods.length;i++)
				{
					if (methods[i].getElementName().equals(aString)) 
					{
						return pString+methods[i].getElementName();
					}
					else if (methods[i].getElementName().startsWith(aString+"_OF_"))
					{
					    pString = "PARAGRAPH :";
						return pString+methods[i].getElementName();
					}
				}
				return null;
			}
			
			String obj = javaval.getReferenceTypeName();

			if (obj.equalsIgnoreCase(fgStringName))
				return wordSelect+"="+ javaval.getValueString();
			IJavaObject pv = (IJavaObject)javaval;
			
			if (obj.equalsIgnoreCase(IndexVal))
			{
				javaval = pv.sendMessage("toText", "()Ljava/lang/String;", null, caller, false);
				return wordSelect+"="+javaval.getValueString();
			}
			
			// file definitions show their file name
			if (obj.contains(".idxFile") || obj.contains(".relFile") || obj.contains(".seqFile")
					|| obj.contains(".TransactionFile") || obj.contains(".XmlFile")
					|| obj.contains(".VSQLIndexedFile") || obj.contains(".VDBIndexedFile")
					|| obj.contains(".VDBRelativeFile") || obj.contains(".VDBSequentialFile")
					|| obj.contains(".smFile"))
			{
				javaval = pv.sendMessage("getFilename", "()Ljava/lang/String;", null, caller, false);
				if (!(javaval instanceof JDINullValue) && javaval != null)
					return wordSelect+"="+javaval.getValueString();
				return "";
			}
			
			//Level88 specifics
			if (obj.equalsIgnoreCase(level88))
			{
				if ((index==null) || index.isEmpty())
				{
					int dim = Integer.parseInt(((IJavaObject)pv.sendMessage("getCondVariable", "()Ljava/lang/Object;", null, caller,false)).sendMessage("dimensions", "()I", null, caller, false).getValueString());
					String zero="";
					if (dim > 0) 
					{
						zero = "(";
				        for(int i = 0; i < dim; i++)
				        {
				            if (zero=="(")
				            	zero = zero + "1";
				            else
				                zero = zero + ",1";
				        }
				        zero+=")";
					}
					javaval = pv.sendMessage("isTrue", "()Z", null, caller,false);
					return wordSelect + zero+"="+ javaval.getValueString();
				}
			
				IJavaValue indexval = ((CDIDebugTarget)theFrame.getDebugTarget()).getJavaDebugTarget().newValue(index);
				javaval = pv.sendMessage("isTrue","(Ljava/lang/String;)Z",new IJavaValue[]{indexval},caller,false);
				return wordSelect +"="+javaval.getValueString();
			}
			
			javaval=null;
			try 
			{
				javaval = pv.sendMessage("isUsagePointer", "()Z", null, caller, false);
				if (Boolean.parseBoolean(javaval.getValueString()))
				{
					javaval = pv.sendMessage("getPointerString", "()Ljava/lang/String;", null, caller, false);
					String pvs = javaval.toString();
					pvs = pvs.substring(1,pvs.length()-1);
					return "[POINTER] " + wordSelect+"=" + pvs;
				}
				javaval = pv.sendMessage("getType", "()I", null, caller, false);
			}
			catch (DebugException isex)
			{
				ECErrorDialog.openError("Editor Hover","Pointer Data extraction", isex);
				javaval=null;
			}
			int typ=0;
			if (javaval !=null)
			{
				typ = Integer.parseInt(javaval.getValueString());
				if ((typ & 0x70) == 64)// group type
				{
					IJavaValue idx;
					if ((index!=null)&&!index.isEmpty())
					{
						idx = ((CDIDebugTarget)theFrame.getDebugTarget()).getJavaDebugTarget().newValue(index.substring(1,index.length()-1));
						javaval = pv.sendMessage("getIndexedValue", "(Ljava/lang/String;)Ljava/lang/String;", new IJavaValue[]{idx}, caller, false);
					}
					else
					{
						javaval = pv.sendMessage("toDisplayString", "()Ljava/lang/String;", null, caller, false);
						int dim = Integer.parseInt(pv.sendMessage("dimensions", "()I", null, caller, false).getValueString());
						String subString = "(";
				        for(int i = 0; i < dim; i++)
				        {
				            if (subString=="(")
				            	subString = subString + "1";
				            else
				                subString = subString + ",1";
				        }
				        subString = subString+")";
				        wordSelect+=subString;
					}
					if (subStart > 0)
					{
						String part;
						if (subEnd > 0)
							part = javaval.getValueString().substring(subStart-1, subStart+subEnd-1);
						else
							part = javaval.getValueString().substring(subStart-1);
						return wordSelect+"="+part;
					}
						
					int a = Integer.parseInt(pv.sendMessage("lengthMX", "()I", null, caller,false).getValueString());
					return wordSelect+"="+ javaval.getValueString()+",[Size="+a+"]";
				}
			}
			return getObjectValue(typ,pv,caller,true);
		}
		catch (Exception e)
		{
			ECErrorDialog.openError("Editor Hover","Exception while extracting object value of Cobol variable "+hoverword, e);
		}
		return null;
	}
	
	protected String getObjectValue(int typ, IJavaObject pv, IJavaThread caller, boolean showName) 
	{
        try
        {
        IJavaValue javaval;
        String ss = null;
        int showtype=0;
        switch ((typ & 0x10)) {
 		case 0x10:// numeric, shown without quotes
         		showtype=1;        		
        	break;
          default:
          break;
        }
        javaval = pv.sendMessage("toValueString", "()Ljava/lang/String;", null, caller,false);
        ss = javaval.getValueString();
        	
		int a = Integer.parseInt(pv.sendMessage("lengthMX", "()I", null, caller,false).getValueString());
						
        if (ss.length() > 0)
        {
			if (subStart > 0)
			{
				if (subEnd > 0)
					ss = ss.substring(subStart - 1, subStart + subEnd - 1);
				else
					ss = ss.substring(subStart - 1);
			}
			if (ss.length()>100){
				ss = ss.substring(0, 100)+"...";
			}
        	String s2 = ss.replace('\u0000', '\u2B1C');
           	if(showtype==0)
        	{
        		s2 = "\"" + s2 + "\"";
        	}
           	if (showName)
           		return wordSelect+"="+ s2 +",[Size="+a+"]";
           	else
           		return s2;
        }
        else
        {
        	if (!showName)
        		return '\u2B1C' + "";
        	else
        		return wordSelect+"=" + '\u2B1C';
        }
        }catch(Exception e)
        {
			ECErrorDialog.openError("Editor Hover","Exception while obtaining object value:"+pv.toString(), e);
        }
        return null;
    }

 	protected ICobolStackFrame getFrame() {
		IAdaptable adapt = DebugUITools.getDebugContext();
		if (adapt != null) {
			return adapt.getAdapter(ICobolStackFrame.class);
		}
		return null;
	}

	public String getHoverInfo2(ITextViewer viewer, IRegion region)
	{
		try
		{
			ancestor=ancestor.trim(); 
			if (ancestor.length()>0)
			{
				if (ancestor.endsWith("."))
				{
					int a1 = ancestor.lastIndexOf(".");
					ancestor=ancestor.substring(0,a1);
				}
				ancestor = ancestor.toLowerCase();
				ancestor = ancestor.replace('-', '_');
			}
			
			hoverword=hoverword.trim();
			String[] words =hoverword.split(" ");
			ArrayList<String> tempwords = new ArrayList<String>();
			boolean incommt = false;
			for (String str:words)
			{
				if (incommt)
				{
					int eol = str.indexOf("\n");
					if (eol != -1) incommt = false;
					continue;
				}
				else if (str.equals(".") || str.equals(" ")|| str.equals("")) continue;
				if (str.startsWith("|"))//single line comment
				{
					incommt=true;
					continue;
				}
				while(true)
				{
					if (str.endsWith("."))
					{
						str = str.substring(0,str.lastIndexOf('.'));
					}
					else if (str.endsWith("\r"))
					{
						str = str.substring(0,str.lastIndexOf('\r'));
					}
					else if (str.endsWith("\n"))
					{
						str = str.substring(0,str.lastIndexOf('\n'));
					}
					else if (str.endsWith("\t"))
					{
						str = str.substring(0,str.lastIndexOf('\t'));
					}
					else
						break;
				}
				
				if (str.equals(".") || str.equals(" ")|| str.equals("")) continue;
				String upper = str.toUpperCase();
				if (upper.equalsIgnoreCase("OF") || upper.equalsIgnoreCase("IN"))
				{
					// qualifiers are kept
				}
				else if (ICobolReservedWords.CobolStandardWords.contains(upper))
				{
					continue;
				}
				else if (ICobolReservedWords.Cobol85Words.contains(upper))
				{
					continue;
				}		
				else if (ICobolReservedWords.DGWords.contains(upper))
				{
					continue;
				}		
				else if (ICobolReservedWords.HPWords.contains(upper))
				{
					continue;
				}		
				else if (ICobolReservedWords.IBMWords.contains(upper))
				{
					continue;
				}		
				else if (ICobolReservedWords.RMWords.contains(upper))
				{
					continue;
				}	
				else if (ICobolReservedWords.VaxWords.contains(upper))
				{
					continue;
				}	
				else if (ICobolReservedWords.ACUGTWords.contains(upper))
				{
					continue;
				}	
				
				
				String ss=null;
				if ((ss=((CDIStackFrame)theFrame).getCopyReplString()) != null)
				{
					ss = parseCopyReplace(str.toLowerCase(), ss);
					tempwords.add(ss);
				}
				else
				{
					tempwords.add(str.toLowerCase());
				}
			}
			String nums="abcdefghijklmnopqrstuvwxyz1234567890";
			String linestring="";
			String lastToken="";
			String mystring="";
			// join the words into an expression, '^' separating operands
			for (int i=0;i<tempwords.size();i++)
			{
				mystring= tempwords.get(i);
				if (lastToken.isEmpty())
				{
				lastToken=mystring;
				continue;
				}
				char c1 = lastToken.charAt(lastToken.length()-1);
				char c2 = mystring.charAt(0);
				if (!mystring.equalsIgnoreCase("of") && !mystring.equalsIgnoreCase("in"))
				{
					if ((nums.indexOf(c1)!= -1 && (nums.indexOf(c2)!= -1)) || ((c1 == ')') && (nums.indexOf(c2)!= -1)) ||(mystring.startsWith("-")))
					{
						if (mystring.startsWith("-"))
							linestring+="+"+lastToken;
						else
							linestring+="^"+lastToken;
						if (mystring.equals("-"))
							continue;
						if (mystring.startsWith("-")) mystring= mystring.substring(1);
						lastToken = mystring;
					}
					else	
						lastToken+= mystring;
				}
				else 
					lastToken+= "_OF_";
			}
			linestring+="^"+lastToken;
			
			// split the expression into operands; subscripts in parentheses stay with their operand
			String constring = "\\+\\*/=<>()^";
			boolean inword = false;
			int paren = 0;
			String opstring= "";
			ArrayList<String> operands = new ArrayList<String>();
			for (int k=0;k<linestring.length(); k++)
			{
				char c = linestring.charAt(k);
				boolean isop = constring.indexOf(c) != -1;
				boolean isalnum = nums.indexOf(c) != -1;
				if (isalnum)
				{
					if (!inword)
					{
						if (!opstring.isEmpty())
						{
							operands.add(opstring);
							opstring="";
						}
						inword = true;
					}
					opstring+=c;
				}
				else if (!isop && (c != ',' || paren != 0))
				{
					if (inword)
						opstring+=c;
				}
				else if (c == '(' || c == ')')
				{
					if (inword)
					{
						if (c == '(')
							paren++;
						if (c == ')')
							paren--;
						if (paren < 0)
							paren = 0;
						else
							opstring+=c;
					}
				}
				else if (inword)
				{
					if (!opstring.isEmpty())
					{
						operands.add(opstring);
						opstring="";
					}
					inword = false;
				}
			}
			if (!opstring.isEmpty())
				operands.add(opstring);
			
			tempwords.clear();
			for (String key : operands)
			{
				try
				{
					Double.parseDouble(key);
				}
				catch (NumberFormatException nf)
				{
					if (!tempwords.contains(key))
						tempwords.add(key);
				}
			}
			
			if (tempwords.size() > 0)
			{			
				wordSelect = tempwords.get(0).toUpperCase();
				hoverword= tempwords.get(0).replaceAll("-", "_"); 	
				index=null;
				if (hoverword.indexOf('(')!=-1)
				{
					// subscripts and positions given by variables are replaced by their values,
					// then the word is split into name, index and substring positions
					int numbegin=0, last=0;
					boolean inname=false;
					boolean numeric=false;
					int bracelvl=0;
				    for (int i=0;i<hoverword.length();i++)
					{
				    	char cc = hoverword.charAt(i);
					    if (((cc >='a'&& cc <='z')||(cc>='0'&& cc<='9')||(cc=='_')||(cc>='A'&& cc<='Z'))) 
						{
					    	if (inname)
					    	{
					    		if (!(cc>='0'&& cc<='9')) 
					    			numeric =false;
					    	}
					    	else
					    	{
					    		last=i;
					    		inname=true;
					    		if (cc >='0'&& cc <='9') 
					    			numeric=true;
					    		else
					    			numeric=false;
					    	}
							continue;
						}
					    if (!numeric && inname)
					    {
					    	// a name just ended
					    	numbegin=last;
					    	bracelvl=0;
					    }
					    inname=false;
					    numeric=false;
						
						if (cc=='(') 
							bracelvl++;
						else if (cc==',')
						{
							if (bracelvl == 0)
							{
								String ss = hoverword.substring(numbegin,i);
								String front = hoverword.substring(0,numbegin);
								String back = hoverword.substring(i);
								int vv =getUnsignedValueOf(ss);
								hoverword = front+vv+back;
								numbegin=0;
								last=0;
								bracelvl=0;
								i=-1;
								continue;
							}
						}
						else if (cc==':')
						{
							if (bracelvl == 0)
							{
								String ss = hoverword.substring(numbegin,i);
								String front = hoverword.substring(0,numbegin);
								String back = hoverword.substring(i);
								int vv = getUnsignedValueOf(ss);
								hoverword = front+vv+back;
								numbegin=0;
								last=0;
								bracelvl=0;
								i=-1;
								continue;
							}
						}
						else if (cc==')')
						{
							bracelvl--;
							if (bracelvl <= 0)
							{
								int endpt;
								if (bracelvl < 0)
								{
									endpt=i;
								}
								else if ((i+1)<hoverword.length())
								{
									if (hoverword.charAt(i+1)=='(') 
										continue;
									endpt=i+1;
								}
								else
								{
									endpt=i;
								}
								
								if (numbegin==0)
								{
									//split off index and substring positions
									String[] ssr = null;
									String[] sr = hoverword.split("\\(");
									if (sr.length > 2) ssr = sr[2].substring(0,sr[2].length()-1).split(":");
									if (sr.length > 1)
									{
										if (sr[1].indexOf(':')!=-1)
											ssr = sr[1].substring(0,sr[1].length()-1).split(":");
										else
											index = "(" + sr[1];
									}
									hoverword = sr[0];
									
									if (ssr != null)
									{
										subEnd=0;
										subStart=0;
										if (ssr.length==2)
											subEnd = Integer.parseInt(ssr[1]);
										subStart  = Integer.parseInt(ssr[0]);
									}
									break;
								}
								else
								{
									String ss = hoverword.substring(numbegin,endpt);
									String front = hoverword.substring(0,numbegin);
									String back = hoverword.substring(endpt);
									int vv =getUnsignedValueOf(ss);
									hoverword = front+vv+back;
									i=-1;bracelvl=0;numbegin=0;last=0;
								}
							}
						}
					}
				}    
				if (hoverword.contains("_OF_"))
				{
					String[] pl1=hoverword.split("_OF_",2);
					hoverword=pl1[0];
					ancestor=pl1[1];
				}
				return hoverword;
			}
			else 
				return null;
		}
		catch (Exception e)
		{
			ECErrorDialog.openError("Editor Hover", "Exception while extracting Cobol variable of word: "+hoverword +(ancestor.isEmpty()?"":" with ancestor of "+ancestor),e);
		}
		return null;
	}
	
	String parseCopyReplace(String s, String ss)
	{
		try
		{
		if (ss!=null)
		{
			String init = ss.substring(ss.indexOf('|')+1);
			int pos1=0;
		    String from = "",to = ""; 
		    String result = s;
		    boolean operation=false;
		    boolean first =false, last=false;
		    
			if (s.indexOf('(')!= -1 || s.indexOf(')')!= -1
					|| s.indexOf('|')!= -1 || s.indexOf('*')!= -1
					|| s.indexOf(':')!= -1 || s.indexOf('&')!= -1
					|| s.indexOf('#')!= -1 || s.indexOf('\'')!= -1
					|| s.indexOf('\"')!= -1)
			{
				match9.reset(s.substring(0,1));
				first = match9.matches();
				match9.reset(s.substring(s.length()-1));
				last = match9.matches();
				operation=false;
				
				if (!first && last)
					operation=true;
			}
			else
				operation = true;
			
			// each pair: "from" between the 1st and 2nd '~', "to" between the 3rd and 4th
			while(true)
			{
				pos1=init.indexOf('~',pos1);
				if (pos1 == -1) 
					return result;
				int a = init.indexOf('~',pos1+1);
				from = init.substring(pos1+1,a);
				pos1 = init.indexOf('~',a+1);
				a = init.indexOf('~',pos1+1);
				to = init.substring(pos1+1,a);
				pos1 = a+1;
				
				if (operation)
				{
					if (s.indexOf(from)!= -1)
					{
						return result.replaceFirst(from, to);
					}
				}
				else
				{
					result = result.replace(from, to);
				}
			}
		}
		}catch (Exception e){
			ECErrorDialog.openError("Editor Hover", "Exception while obtaining copy-replace value of "+s, e);
		}
		return s;
	}
	int getUnsignedValueOf(String ss)
	{
		try
		{
		
		String subs="";
		String[] ssr = null;
		String[] sl = ss.split("\\(");
		if (sl.length > 2) ssr = sl[2].substring(0,sl[2].length()-1).split(":");
		if (sl.length > 1)
		{
			if (sl[1].indexOf(':')!=-1)
				ssr = sl[1].substring(0,sl[1].length()-1).split(":");
			else
				subs="(" + sl[1];
		}
		ss=sl[0];
		
		IJavaValue javaval1=null;
		IJavaObject wSelect1 = (IJavaObject)((CDIVariable)((CDIStackFrame)theFrame).getTopVariable()).getValue();
		IJavaThread caller = theFrame.getCobolThread().getJavaThread();

		IJavaValue hoverword1 = ((CDIDebugTarget)theFrame.getDebugTarget()).getJavaDebugTarget().newValue(ss);
		IJavaValue ancestor1 =((CDIDebugTarget)theFrame.getDebugTarget()).getJavaDebugTarget().newValue("");
		try
		{
			javaval1=wSelect1.sendMessage("_debug_getCobolHoverVariable","(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Object;",new IJavaValue[]{hoverword1,ancestor1},caller,false);
		}
		catch(DebugException dex)
		{
			ECErrorDialog.openError("Editor Hover","_debug_getCobolHoverVariable", dex);
		}
		
		if (javaval1 instanceof JDINullValue || javaval1==null){
			wordSelect = wordSelect.replaceAll(ss, "1");
			return 1;
		}
		
		String val=null;
		if (javaval1.getReferenceTypeName().equalsIgnoreCase("java.lang.String"))
			val= javaval1.getValueString();
		else
		{
			IJavaObject pv = (IJavaObject)javaval1;
			IJavaValue javaval2=null;
			if ((!subs.isEmpty()))
			{
				IJavaValue idx1;
				idx1 = ((CDIDebugTarget)theFrame.getDebugTarget()).getJavaDebugTarget().newValue(subs.substring(1,subs.length()-1));
				javaval2 = pv.sendMessage("getIndexedValue", "(Ljava/lang/String;)Ljava/lang/String;", new IJavaValue[]{idx1}, caller, false);
			}
			else
				javaval2 = pv.sendMessage("toNumericString", "()Ljava/lang/String;", null, caller, false);
			val=javaval2.getValueString();
		}
		
		if (ssr != null && ssr.length > 0)
		{
			int subStart1 =0;
			subStart1 = Integer.parseInt(ssr[0]);
			if (ssr.length==2)
				return   Integer.parseInt(val.substring(subStart1-1, subStart1+Integer.parseInt(ssr[1])-1));
			else
				return   Integer.parseInt(val.substring(subStart1-1));
		}
		return Integer.parseInt(val);
		}catch (Exception ex){
			ECErrorDialog.openError("Editor Hover", "Exception while obtaining unsigned value of "+ss, ex);
			return 1;
		}
	}
	
	public void openDeclaration(String workSet)
	{
		_workset =	workSet;
		openDeclaration(_textViewer, 1, _srchProgs);
	}
	
	
	void openDeclaration(ITextViewer viewer,int srchLimit,ArrayList<String[]> declareProgsSrch)
	{
		IProject[] projs = ResourcesPlugin.getWorkspace().getRoot().getProjects();
		String declProg =""; String declProj ="";
		boolean fndDeclare =false;
		String[] copyPrgs=null;
		IWorkbenchPage iwp;
		IFile files;
		CobolEditor ce=null;
		
		if (srchLimit == 1 )//search for Source Program and his selected set of copy progs
		{
				String prg = declareProgsSrch.get(0)[2];
			    declProg = declareProgsSrch.get(0)[1];
			    declProj = declareProgsSrch.get(0)[0];
				if (!_workset.isEmpty())
				{
					String[] temp = _workset.split(",");
					prg = temp[2];
				     declProg = temp[1];
				     declProj = temp[0];
				}
				else if (declareProgsSrch.size() != 1)
				{
					CobolSrcSelector csp = new CobolSrcSelector(declareProgsSrch);
					prg = csp.selSrc;
					declProg = csp.selPrg;
					declProj = csp.selPrj;
				}
				if (!prg.isEmpty())
				{
					tabspc = viewer.getTextWidget().getTabs();
					for (int i=0;i<projs.length;i++)
					{
						if (projs[i].getName().equalsIgnoreCase(declProj))
						{
							loadProgramCopyReplaceInfo(declProg,projs[i]);
						
						cpReplWord=null;
						actualWord=hoverword;
						if (!isPara && loadSourceCopyReplaceInfo(hoverSrcFile)) 
							{
								for (String repl:fromTags)
								{
									if (actualWord.contains(repl))
									{
										cpReplWord=actualWord;
										actualWord = parseCopyReplace(cpReplWord,copyReplaceTag);
										if (cpReplWord.equalsIgnoreCase(actualWord))
											cpReplWord=null;
										break;
									}
								}
							}
							if (cpReplWord != null && !cpReplWord.isEmpty())
							{
								  p1 = Pattern.compile("(^|.*\\s+)"+cpReplWord+"($|[ .]+.*)");
								  match1 = p1.matcher("");
								  p2 = Pattern.compile("[ ]*\\d+\\s+"+cpReplWord+"($|[ .]+.*)");
								  match2 = p2.matcher("");
								  p3 = Pattern.compile("^\\s*"+cpReplWord+"($|[ .]+.*)");
								  match3 = p3.matcher("");			
							}
							p8 = Pattern.compile("(^|.*\\s+)"+actualWord+"($|[ .]+.*)");
							match8 = p8.matcher("");
							
							copyPrgs = CobolCore.getProjectInfo(projs[i]).getSourceCopyfiles(prg);
							
							ArrayList<String> copyAndPrg;
							if (copyPrgs == null || copyPrgs.length <= 0)
								copyAndPrg = new ArrayList<String>();
							else
								copyAndPrg = new ArrayList<String>(Arrays.asList(copyPrgs));
							copyAndPrg.add(prg);
							
							
							for (int j=0; j<copyAndPrg.size();j++) 
							{
								try
								{
								fndDeclare=false;
								fndDeclare = searchFile(copyAndPrg.get(j));
								
								if (fndDeclare)
								{
									    iwp = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
										
										org.eclipse.core.runtime.Path ePath = new org.eclipse.core.runtime.Path(declFile); 

										files = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(ePath);
										try {
										if (files!=null)
										{
											ce = (CobolEditor) IDE.openEditor(iwp, files, "com.welbenex.ecd.ui.coboleditor");
											
										}
										else
										{
											ce = (CobolEditor) IDE.openEditor(iwp, EFS.getLocalFileSystem().getStore(ePath).toURI(), "com.welbenex.ecd.ui.coboleditor",true);
										}
									    try 
									    {
									    	IDocument document = ce.getDocumentProvider().getDocument(ce.getEditorInput());
								            
								            IRegion lir = document.getLineInformation(declLine-1);
								            
								            if(lir != null) 
								            {
								            	ce.selectAndReveal(lir.getOffset(), lir.getLength());
								                LocationTrackerHandler.addLocationToStack(hoverSrcFile, hoverLine);
								                return;
								            }
								        }
								        catch (BadLocationException e) 
								        {
											ECErrorDialog.openError("Editor Hover","openDeclaration", e);
								        }
									} catch (PartInitException e) {
										ECErrorDialog.openError("Editor Hover","openDeclaration", e);
									}
								}
								}
								catch (Exception e)
								{
									ECErrorDialog.openError("Editor Hover","openDeclaration", e);
								}
							}
							break;
						}	
					}
				}
				return;
		}
	}
	
	public int getdeclareProgsSrch ()
	{
		return _srchProgs.size();
	}
	
	// srchLimit 0 = COPY book, 1 = declaration search
	boolean loadDeclarationMenu(ITextViewer viewer,IRegion ir,int srchLimit)
	{
		currStyles = viewer.getTextWidget().getStyleRanges(ir.getOffset(), ir.getLength());
		newStyle = null;
		if (currStyles.length != 0)
		{
			for (int i=0; i<currStyles.length; i++)
			{
				newStyle = (StyleRange) currStyles[i].clone();
				newStyle.foreground = Display.getCurrent().getSystemColor(SWT.COLOR_DARK_CYAN);	
				newStyle.underline = true;
				try
				{
					viewer.getTextWidget().setStyleRange(newStyle);
				}
				catch (IllegalArgumentException e){}
			}
		}
		else
		{
			newStyle = new StyleRange();
			newStyle.start = ir.getOffset();
			newStyle.length = ir.getLength();
			newStyle.foreground = Display.getCurrent().getSystemColor(SWT.COLOR_DARK_CYAN);	
			newStyle.underline = true;
			try
			{
			viewer.getTextWidget().setStyleRange(newStyle);
			}
			catch (IllegalArgumentException e){}
		}
		Point lLspot = viewer.getTextWidget().getLocationAtOffset(ir.getOffset());
		Point rLspot = viewer.getTextWidget().getLocationAtOffset(ir.getOffset()+ir.getLength());
		int hLspot = viewer.getTextWidget().getLineHeight(ir.getOffset());
		
		Rectangle rec = new Rectangle(lLspot.x,lLspot.y, rLspot.x - lLspot.x, hLspot+5);
		lLspot.y += hLspot+5;
		Cursor cursor = new Cursor(Display.getDefault(), SWT.CURSOR_HAND);
	
		viewer.getTextWidget().setCursor(cursor);
		
		CobolCtrlMenu menuOwner = new CobolCtrlMenu(viewer,hoverword,rec,lLspot,srchLimit,_srchProgs.size());
		boolean ret = menuOwner.getMenuSelection();
		_workset = menuOwner.getWorkSet();			
		viewer.getTextWidget().setCursor(null);
		
		if(currStyles.length != 0)
		{
			for (int i=0; i<currStyles.length; i++)
			{
				newStyle = (StyleRange) currStyles[i].clone();
				newStyle.underline = false;
				try
				{
					viewer.getTextWidget().setStyleRange(newStyle);
				}
				catch (IllegalArgumentException e){}
			}
		}
		else
		{
			newStyle.foreground = null;
			newStyle.underline = false;
			try
			{
				viewer.getTextWidget().setStyleRange(newStyle);
			}
			catch (IllegalArgumentException e){}
		}
		return ret;
	}

	void loadProgramCopyReplaceInfo(String ss, IProject iprj)
	{	
		IResource resource = CobolCore.getFolderResource(iprj, CobolCore.getBuildIntermediateFolder(iprj));
		String bldInt = URIUtil.toPath(resource.getLocationURI()).toOSString();
		String sp = File.separator;
		File readfile = new File(bldInt + sp + ss.toLowerCase().substring(0, ss.indexOf('.')) + ".java.smap");
		if (readfile.exists())
		{
			try
			{
				BufferedReader in = new BufferedReader(new FileReader(readfile));
				String sline=null; 
				while ((sline=in.readLine())!= null)
				{
					if (!sline.startsWith("*R")) continue;
					break;
				}
				String[] toks;
				// copy-replace entries run up to the "*F" section
				while ((sline=in.readLine())!= null && !sline.startsWith("*F"))
				{
					toks = sline.split("\\|");
					if (copyReplaceMap.containsKey(toks[0]))
					{
						toks[1] = toks[1].concat(copyReplaceMap.get(toks[0]));
					}
					copyReplaceMap.put(toks[0], toks[1].toUpperCase());
				}
				in.close();
			}
			catch (FileNotFoundException fnf)
			{
				ECErrorDialog.openError("Editor Hover", "loadProgramCopyReplaceInfo", fnf);
			} 
			catch (IOException io)
			{
				ECErrorDialog.openError("Editor Hover", "loadProgramCopyReplaceInfo", io);
			}
			catch (NumberFormatException nf)
			{
				ECErrorDialog.openError("Editor Hover", "loadProgramCopyReplaceInfo", nf);
			}
		}
	}
	boolean loadSourceCopyReplaceInfo(String ss)
	{
		fromTags.clear();
		toTags.clear();
		copyReplaceTag ="";
		
		if (copyReplaceMap.containsKey(ss))
		{
			copyReplaceTag=copyReplaceMap.get(ss);
			String[] toks = copyReplaceTag.split("~==~|~~|~");
			for (int i=1;i<toks.length;i++)
			{
				fromTags.add(toks[i]);
				if ((++i)<toks.length)
				{
					toTags.add(toks[i]);
				}	
				else
					toTags.add("");
			}
			return true;
		}
		return false;//file not replaced
	}
	void detectFileFormat(String str)		
	{			//determine file format, including  $SET SOURCEFORMAT "FREE"
		char ref = ' ';
		for (int i =0,len = str.length();i<len && i<6;i++)
		{
			ref = str.charAt(i);
			if (ref == ' ') 	// find 1st non-space column
			{
				continue;
			}
			else if ((ref < '0' || ref > '9'))
			{
				fixedFormat = false;
				break;
			}
			break;
		}
		if (fixedFormat && str.length() > 6 && str.charAt(6)=='$')
		{
			String str1 = str.substring(6).toUpperCase();
			int i1 = str1.indexOf("SET");
			if (i1>=0)
			{
				int s1 = str1.indexOf("SOURCEFORMAT",i1);
				if (s1>=0)
				{
					int q1 = str1.indexOf('"',s1);
					if (q1>=0)
					{
						String val = str1.substring(q1+1).trim();
						if (val.startsWith("FREE") || val.startsWith("VAR"))
						{
							freeFormat = true;
						}
					}
				}
			}
		}
	}

	
 	public boolean searchFile(String ss) throws Exception
	{
		int lnNum = 0;
		BufferedReader in = new BufferedReader(new FileReader(ss));
		String sline=null;
		quotesCleared = false;
		fixedFormat = true;
		freeFormat = false;
		while ((sline=in.readLine())!= null)
		{
			lnNum++;
			if (sline.isEmpty()) 
				continue;
			
			detectFileFormat(sline);
			break;
		}
		int stfrt=0, enfrt=0;
		if (fixedFormat)
		{
			stfrt = 6;
			enfrt = 6;
		}
		if (freeFormat)
		{
			stfrt = 0;
			enfrt = 0;
		}
		
		// the first non-empty line is counted again below
		lnNum -= 1;
		
		String[] split;
		String replaceStr = "                                                  ";
		
		boolean isReplacedWord = false;
		String mtch=null;
		if (!isPara && loadSourceCopyReplaceInfo(ss))
		{
			for (int repl=0; repl<toTags.size();repl++)
			{
				if (actualWord.contains(toTags.get(repl)))
				{
					isReplacedWord=true;
					mtch = fromTags.get(repl);
					break;
				}
			}
		}
		
		
		if (mtch != null)
		{
			  p6 = Pattern.compile("\\s*\\d+\\s+([^ ]*"+mtch+"[^ .]*)[ |.]*.*");
			  match6 = p6.matcher("");
			  p7 = Pattern.compile("^\\s*([^ ]*"+mtch+"[^ .]*)[ |.]*.*");
			  match7 = p7.matcher("");			
		}
		
		
		 if (sline != null)
		 {        
			 do 
			 {
				quotesCleared = false;
				lnNum++;
				
	    		if (sline.isEmpty())
	    		{
	    			sline = null;
	    			continue;
	    		}
	    		else if (sline.trim().length() == 0)
	    	    {
	    			sline = null;
	    			continue;
	    	    }
	    		else if (fixedFormat && sline.length()>7 && sline.substring(0, 8).indexOf('\t')!= -1)
	            {
	    			sline = sline.replaceAll("\t",replaceStr.substring(0, tabspc));
	    	    }
	    		else if (fixedFormat && sline.length()<8)
	    		{
	    			sline = null;
	    			continue;
	    		}
	    		
	    		// skip comment, debug and directive lines
	    		if (sline.charAt(stfrt)=='*')
	            {
	    			sline = null;
	    	    }
	    		else if(sline.charAt(stfrt)=='D' || sline.charAt(stfrt)=='d' || sline.charAt(stfrt)=='$' || sline.charAt(stfrt)=='/')
	    		{
	    			sline=null;
	    			continue;
	    		}
	    		else
	    		{
					if (fixedFormat)
					{
						if (sline.length()>72)
							split =sline.substring(enfrt,72).split("\\*>",2);
						else
							split =sline.substring(enfrt).split("\\*>",2);
					}
					else
					{
						split =sline.split("\\*>",2);
					}
	        		
	    			while (true)
					{
						if (split[0].isEmpty())
							break;
						if (split[0].trim().length() == 0)
						    break;
						split[0] =split[0].toUpperCase();
						
						if (isReplacedWord)
						{
							if (cpReplWord != null && !cpReplWord.isEmpty())
							{
								if (match1.reset(split[0]).matches())
								{
									split[0] = clearCobolQuotes(split[0]);
									if (match2.reset(split[0]).matches() || (match3.reset(split[0]).matches() && match4.reset(prevLine).matches()))
									{
										declFile = ss;
										declLine = lnNum;
										in.close();
										return true;
									}
								}
							}
							
							if (mtch != null)
							{
								String ss2 = null;
								match6.reset(split[0]);
								if (match6.matches())
									ss2=match6.group(1);
								if (ss2==null)
								{
									match7.reset(split[0]);
									if (match7.matches() && match4.reset(prevLine).matches())
										ss2=match7.group(1);
								}
								if (ss2 != null)
								{
									ss2 = ss2.replace(".", "");
									ss2 = parseCopyReplace(ss2,copyReplaceTag);
									if (ss2.equalsIgnoreCase(actualWord))
									{
										declFile = ss;
										declLine = lnNum;
										in.close();
										return true;
									}
								}	
							}
						}

							if (searchLine(split[0]))
							{
								declFile = ss;
								declLine = lnNum;
								in.close();
								return true;
							}
							prevLine = split[0];
						break;
					}
					
					sline=null;
				}
			} while ((sline= in.readLine())!=null);
		 }		
		in.close();
		return false;
	}
	
	public boolean searchLine(String declaredWord)
	{
		String v ="";
		String line=declaredWord;
		if (match8.reset(line).matches()) 
		{
			line = clearCobolQuotes(line);
			int pos = line.indexOf(actualWord);
			if (pos==-1) return false;
			String[] ss = line.substring(0,pos).split("\\s+");
			if (ss.length == 0)
			{
				prevLine = clearCobolQuotes(prevLine);
				String[] ss11 = prevLine.split("\\s+");
				if (ss11.length == 0)
				{
					v="";
				}
				else
				{
					v= ss11[ss11.length-1];
				}
			}
			else
				v = ss[ss.length-1];
			
			if (v.equalsIgnoreCase("")) //first word of the line
				return true;
			else if (isDigit(v.toCharArray())) //level number before the name
				return true;
			
			else if (v.equals("SELECT") || v.equals("FD") || v.equals("SD"))
				return true;
			
			//references, not declarations
			else if (v.equals("PERFORM") || v.equals("THRU") || v.equals("THROUGH") || v.equals("GOTO") || v.equals("TO") || v.equals("OF"))
				return false;
			
			else if (v.endsWith(".") || v.startsWith("END-"))
			{
				return true;
			}
		}
		return false;
	}
	
	String clearCobolQuotes(String line) {
		if (quotesCleared) return line;
		match10.reset(line);
		quotesCleared = true;
		return match10.replaceAll("@");
	}
	
	public boolean isDigit(char[] ss)
	{
		for (int i=0; i<ss.length; i++)
		{
			if ((int)ss[i]<0x30 || (int)ss[i]>0x39)
				return false;
		}
		return true;
	}

	public IRegion getHoverRegion(ITextViewer viewer, int offset) {
		if (((viewer instanceof CobolSourceViewer) && ((CobolSourceViewer)viewer).isCtrlKeyDown())) {
			doSmartDetect(viewer, offset, false);
			return null;
		}
		subEnd = subStart = 0;
		try {
			if (!(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getPerspective().getId()).equals(debugPerspID)) 
				return null;
		
			ancestor="";
			theFrame=null;
			theFrame = getFrame();
			
			if (theFrame==null)
			{
				IAdaptable adapt = DebugUITools.getDebugContext();
				if (adapt == null) return null;
				CDIThread cdiT = adapt.getAdapter(CDIThread.class);
				if (cdiT == null) return null;
				theFrame = ((CDIDebugTarget)cdiT.getDebugTarget()).getExceptionFrame();
				if (theFrame == null) return null;
			}
			
			IResource srcR = CDIDebugModel.getSourceResource(theFrame);
			if (srcR == null) return null;
			String srcP =  URIUtil.toPath(srcR.getLocationURI()).toOSString();
			
			CobolProjectInfo info = CobolCore.getProjectInfo(srcR.getProject());

			if (info == null) return null;
			
	    	IEditorInput ei = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor().getEditorInput();
	    	if (ei instanceof FileEditorInput) {
	    		String edPath = URIUtil.toPath(((FileEditorInput)ei).getURI()).toOSString();    		
	    		if (!info.isSourceofProg(edPath, srcP)) {
	    			return null;
	    		}
	    	} else if (ei instanceof FileStoreEditorInput) {
	    		String edPath = URIUtil.toPath(((FileStoreEditorInput)ei).getURI()).toOSString();
	    		if (!info.isSourceofProg(edPath, srcP)){
	    			return null;
	    		}
	    	}
			
			IDocument doc = viewer.getDocument();
			CobolTextTools ctt = CobolPlugin.getDefault().getCobolTextTools();
			partitioner = doc.getDocumentPartitioner();

			if (partitioner == null) 
			{
				partitioner = ctt.createDocumentPartitioner();
				partitioner.connect(doc);
				doc.setDocumentPartitioner(partitioner);
			}
			String a = partitioner.getContentType(offset);
			
			if (a.equals("__cobol_ignore_area") || a.equals("__cobol_single_line_comment") || a.equals("__cobol_multi_line_comment") || a.equals("__cobol_string") || a.equals("__cobol_string"))
			return null;
			IRegion sir;
			
			try {
				Point pr = viewer.getSelectedRange();
				if (pr.x <= offset && offset < pr.x + pr.y) {
					sir = new Region(pr.x, pr.y);
				} else {
					sir = new Region(pr.x, pr.y);
					ancestor = doc.get(sir.getOffset(), sir.getLength());
					sir = CobolWordFinder.findWord(viewer.getDocument(), offset, true);
				}
				hoverword = doc.get(sir.getOffset(), sir.getLength());
				hoverLine = doc.getLineOfOffset(offset);
				IRegion ihr = doc.getLineInformation(hoverLine);
				String mystr = doc.get(ihr.getOffset(), ihr.getLength());
				if (mystr.contains(" 88 "))
					is88 =true;
				else
					is88 = false;
			}
			catch (BadLocationException e)
			{
				ECErrorDialog.openError("Editor Hover","getHoverRegion", e);
				return null;
			}
        	
			if (hoverword.trim().isEmpty())
				return null;
			else
			{
				try {//numbers get no hover
				double d = Double.parseDouble(hoverword);
				return null;
				} catch (NumberFormatException e) {

				}
			}
			//reserved word check
            if (CobolReservedWords.contains(hoverword.toUpperCase())) 
            	return null;	
			return sir;
		} catch (Exception e) {
			ECErrorDialog.openError("Editor Hover","Exception while obtaining hoverregion @ offset"+offset+" in document"+viewer.getDocument().toString(), e);
		} 
		return null;
	}

	public boolean doSmartDetect(ITextViewer viewer, int offset, boolean flag) {
		// Ctrl+click and context menu navigation: a word after COPY opens that copy book, any other word
		// offers a declaration search in the source and the copy books it uses.
		// With flag set only the availability of the search is reported.
		
		if (flag) {
			if (!CobolEditorContextBaseHandler.loadWordInfo(-1))
				return false;
			ITextOperationTarget target = (ITextOperationTarget) CobolEditorContextBaseHandler.getEditorPart().getAdapter(ITextOperationTarget.class);
			if (target instanceof ITextViewer)
			{
				viewer = (ITextViewer)target;
				_textViewer = viewer;
			}
			offset = CobolEditorContextBaseHandler.getOffset();
			
		} else 
			if (!CobolEditorContextBaseHandler.loadWordInfo(offset))
				return false;
		if (CobolEditorContextBaseHandler.isReserved()) return false;
	    try {
	    	double d = Double.parseDouble(CobolEditorContextBaseHandler.getCobolWord());
	    	return false;
	    } catch (NumberFormatException nf) {}
	    hoverword =  CobolEditorContextBaseHandler.getCobolWord().toUpperCase();
	    IDocument document = CobolEditorContextBaseHandler.getIDocument(); 
	    partitioner = CobolEditorContextBaseHandler.getIDocumentPartitioner();
	    boolean isCopy=false;
	    int copySearchLimit=-1;
	    IRegion ir = CobolEditorContextBaseHandler.getIRegion();
	    try {
    	    hoverLine = CobolEditorContextBaseHandler.getLine();
    	    int start = ir.getOffset();
    		String cont="";
    		// find the word before the selected one
    		while (start != 0)
    		{
            	start--;
            	char c = viewer.getDocument().getChar(start);
            	if (!(Character.isLetterOrDigit(c) || c=='_' || c=='.')) continue;
    	        cont = partitioner.getContentType(start);
    	        if (cont.equals("__cobol_ignore_area") || cont.equals("__cobol_single_line_comment") || cont.equals("__cobol_multi_line_comment") || cont.equals("__cobol_string") || cont.equals("__cobol_string")) continue;
    	        IRegion cobIr = CobolWordFinder.findCobolWord(viewer.getDocument(), start);
    	        if (cobIr.getLength() == 0) continue;
    	        cont = document.get(cobIr.getOffset(), cobIr.getLength());
    	        if (cont.equalsIgnoreCase("COPY"))
    	        	isCopy=true;
    	        break;
    		}
    		isPara= false;
    		if (start == 0 || cont.equalsIgnoreCase("PERFORM") || cont.equals("THRU") || cont.equals("THROUGH") || cont.equals("GOTO") || cont.endsWith(".") || cont.startsWith("END-"))
    			isPara = true;
    	} catch (BadLocationException e) {
			ECErrorDialog.openError("Editor Context Menu","doSmartDetect", e);
			return false;
	    }
		 
		_srchProgs = new ArrayList<String[]>();
		CobolEditor ceditor = CobolEditorContextBaseHandler.getEditorPart();
		String copybookPath = null;
		if (isCopy)
		{
		        copybookPath = ceditor.checkCopyFile(hoverword);
			if (copybookPath == null)
				return false;
		}
    	IProject[] prjs = ResourcesPlugin.getWorkspace().getRoot().getProjects();
    	hoverSrcFile = CobolEditorContextBaseHandler.getSrcPath();
		
		/* Otherwise check each project for the current source and the set of copy files using it.
		 * When more than one file is found, the selector lets the user choose.
		 */
		if (isCopy)
    	{
			copySearchLimit = 0;
		}
		else
		{
			// program file - Declaration check
			copySearchLimit=1;//list of all source programs & copy books
			boolean srcSearch = true;
			ArrayList<String> copying = new ArrayList<String>();
			for (int i=0; i<prjs.length; i++)
			{
				try {
					boolean ismdr=false;
					if (prjs[i].isOpen())
					{
					if(prjs[i].hasNature("com.welbenex.ecd.core.cobolnature"))
						ismdr = true;
				
				if (ismdr) {
      				CobolProjectInfo info = CobolCore.getProjectInfo(prjs[i]);
      				if (info == null) 
      					continue;
      				
      				if (srcSearch && info.isSourceInProject(hoverSrcFile))
      				{
	      				_srchProgs.add(new String[]{prjs[i].getName(),hoverSrcFile.substring(hoverSrcFile.lastIndexOf(File.separatorChar)+1),hoverSrcFile});
	      				break;
      				}
      				else
      				{
					String[] cpgs = info.getCopyfileSourcesAsStrings(hoverSrcFile);
      				if (cpgs != null)
      				{
      					srcSearch = false;
      					for (int l=0; l<cpgs.length; l++)
						{
	      					if (!copying.contains(cpgs[l]))
	      					{
		      					_srchProgs.add(new String[]{prjs[i].getName(), prjs[i].getFile(cpgs[l]).getName(),cpgs[l]});
		      					copying.add(cpgs[l]);
	      					}
						}
      				}
      				}
      				}
				}
				}
				catch (CoreException e)
				{
					ECErrorDialog.openError("Editor Context Menu","doSmartDetect", e);
					return false;
				}
			}
			if (_srchProgs.isEmpty())
			return false;
		}
		
		if (flag) 
		{
			if (copySearchLimit == 0)
				return false;
			else
		        return true;//this is a context menu
		}
		
		if (!loadDeclarationMenu(viewer,ir,copySearchLimit) && _workset.isEmpty())
			return true;//context menu canceled

	    if (copySearchLimit==0)
	    { 
			IWorkbenchPage iwp;
				iwp = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();		
				org.eclipse.core.runtime.Path ePath = new org.eclipse.core.runtime.Path(copybookPath);
	
				IFile f = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(ePath);
				try {
				if (f!=null)
				{
					IDE.openEditor(iwp, f, "com.welbenex.ecd.ui.coboleditor");
					
				}
				else
				{
					IDE.openEditor(iwp, EFS.getLocalFileSystem().getStore(ePath).toURI(), "com.welbenex.ecd.ui.coboleditor",true);
				}
			} catch (PartInitException e) {
				ECErrorDialog.openError("Editor Context Menu","doSmartDetect", e);
				 return true;
			}
			LocationTrackerHandler.addLocationToStack(hoverSrcFile, hoverLine);
			return true;
	    }
		
	    openDeclaration(viewer,copySearchLimit, _srchProgs);
	    
		return true;
	}
}
