package com.welbenex.etp.presentation.controller.bms.html;

import com.welbenex.etp.presentation.api.Form;
import com.welbenex.etp.presentation.controller.bms.DisplayFieldObject;
import com.welbenex.etp.presentation.controller.bms.DisplayMapObject;
import com.welbenex.etp.presentation.controller.bms.DisplayMapSetObject;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HTMLForm implements Form {
	
	public static final String DEFAULT_TITLE="Elastic Transaction Platform";
	public static final String DEFAULT_METADATA="Elastic Transaction Platform";

	
	public static final String CSS_DIR="css/";
	public static final String SCRIPTS_DIR="scripts/";
	
	public static final String KEYMAP_SCRIPT="etpbms_keymap.js";
	public static final String INTERACTION_SCRIPT="etpbms_interaction.js";
	public static final String JQUERY_SCRIPT="jquery-2.1.3.min.js";
	public static final String JQUERY_ISLOADING_SCRIPT="jquery.isloading.min.js";
	public static final String BOOTSTRAP_SCRIPT="bootstrap.min.js";
	public static final String MASKED_SCRIPT="maskedinput.js";
	public static final String AUTONUM_SCRIPT="autonumeric.js";
	public static final String WEBSOCKET_SCRIPT="websocket.js";
	public static final String UTILS_SCRIPT="utils.js";
	public static final String BOOTSTRAP="bootstrap.css";				
	public static final String STYLESHEET="etpbms_stylesheet.css";
	public static final String FONT_AWESOME="font-awesome.min.css";
	public static final String ISLOADING="isloading.css";
	
						
	public static final int MAX_PF=24;
	public static final int MAX_PA=3;

	public static final String SPACES=
		"                                                                                                                                    ";

	private DisplayMapObject map;
	private String postAction;
	private int termLines=24;
	private int termColumns=80;
	private Map<String,String> symbolValues;
	private String displayObject;
	private String customForm;
	private List<String> injectItems;
	
	HTMLForm(DisplayMapSetObject mapSet, DisplayMapObject map, String postAction) {
		this.map=map;
		this.postAction=postAction;
	}

	HTMLForm(String customForm, String postAction) {
		this.customForm=customForm;
		this.postAction=postAction;
	}

	@Override
	public void setSymbolValues(Map<String,String> symbolValues) {
		this.symbolValues=symbolValues;
		this.displayObject=null;
	}

	private String convertToHTML(String text) {
		if (text==null) return null;
		int len=text.length();
		StringBuffer sb=new StringBuffer(len);
		for (int i=0;i<len;i++) {
			char ch=text.charAt(i);
			switch (ch) {
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '/':  /* No translation */
				sb.append(ch);
				break;
			case '&':
				sb.append("&amp;");
				break;
			case '\n':
				sb.append("<br>\n");
				break;
			case '\r':
				break;

			case '"':
				sb.append("&quot;");
				break;
				
				// Don't translate other (accented) chars
			default:
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	private String getSymbolValue(String name, boolean substitute) {
		if (!substitute) { // Leave the symbol reference in place for later merging
			return "&"+name+";";
		}
		if ("DFH_ACTION_URL".equalsIgnoreCase(name)) {
			if (postAction!=null) {
				return postAction;
			}
		}
		if (symbolValues==null) {
			return "";
		}
		String val=symbolValues.get(name);
		if (val==null) {
			return "";
		} else {
			return convertToHTML(val);
		}
	}

	private void buildHeadingSection(PrintWriter out, String indent, boolean substitute) {
		out.println(indent+"<link rel=\"stylesheet\" type=\"text/css\" href=\""+CSS_DIR+STYLESHEET+"\">");
		out.println(indent+"<link rel=\"stylesheet\" type=\"text/css\" href=\""+CSS_DIR+BOOTSTRAP+"\">");
		out.println(indent+"<link rel=\"stylesheet\" type=\"text/css\" href=\""+CSS_DIR+FONT_AWESOME+"\">");
		out.println(indent+"<link rel=\"stylesheet\" type=\"text/css\" href=\""+CSS_DIR+ISLOADING+"\">");
		out.println(indent+"<script type=\"text/javascript\" src=\""+SCRIPTS_DIR+KEYMAP_SCRIPT+"\"></script>");
		out.println(indent+"<script type=\"text/javascript\" src=\""+SCRIPTS_DIR+INTERACTION_SCRIPT+"\"></script>");
		out.println(indent+"<script type=\"text/javascript\" src=\""+SCRIPTS_DIR+JQUERY_SCRIPT+"\"></script>");
		out.println(indent+"<script type=\"text/javascript\" src=\""+SCRIPTS_DIR+JQUERY_ISLOADING_SCRIPT+"\"></script>");
		out.println(indent+"<script type=\"text/javascript\" src=\""+SCRIPTS_DIR+BOOTSTRAP_SCRIPT+"\"></script>");
		out.println(indent+"<script type=\"text/javascript\" src=\""+SCRIPTS_DIR+MASKED_SCRIPT+"\"></script>");
		out.println(indent+"<script type=\"text/javascript\" src=\""+SCRIPTS_DIR+AUTONUM_SCRIPT+"\"></script>");
		out.println(indent+"<script type=\"text/javascript\" src=\""+SCRIPTS_DIR+UTILS_SCRIPT+"\"></script>");
		out.println(indent+"<script type=\"text/javascript\" src=\""+SCRIPTS_DIR+WEBSOCKET_SCRIPT+"\"></script>");
		out.println(indent+"<script type=\"text/javascript\">");
		out.println(indent+"<!--");
		out.println(indent+"   var termLines="+termLines+";");
		out.println(indent+"   var termColumns="+termColumns+";");
		out.println(indent+"// -->");
		out.println(indent+"var isLoading = false;");
		out.println(indent+"$(document).ready(function() {$( 'form[name=\""+map.getName()+"\"]' ).submit( function( event ) { isloadingOverlay(); });});");
		out.println(indent+"</script>");
		buildInjectSection(out,indent);
		// If web fonts are needed...
		out.println(indent+"<link href='https://fonts.googleapis.com/css?family=PT+Mono' rel='stylesheet' type='text/css'>");
	}

	public static final String HEX_CODES="0123456789ABCDEF";

	private String fromHexString(String hexString) {
		if (hexString==null) return null;
		int len=hexString.length();
		if (len%2!=0) {
			hexString="0"+hexString; // Insert leading zero if we have an odd number of hex chars
		}
		hexString=hexString.toUpperCase();

		StringBuffer s = new StringBuffer();
		int idx=0;
		int count=hexString.length()/2;
		for (int i=0;i<count;i++) {
			int bi=HEX_CODES.indexOf(hexString.charAt(idx++))<<4;
			int bj=HEX_CODES.indexOf(hexString.charAt(idx++));
			s.append((char)(bi|bj));
		}
	    return s.toString();
	}

	
	/* DBCS strings are passed through unchanged. */
	private String fromDBCS(String dbcsString) {
		return dbcsString;
	}

	private int getPICLength(String pic) {
		if (pic==null) return 0;
		pic=pic.trim();
		int max=pic.length();
		int len=0;
		int charlen=0;
		try {
			for (int i=0;i<max;i++) {
				char ch=pic.charAt(i);
				switch (ch) {
				case 'N':
				case 'n':
				case 'G':
				case 'g':
					charlen=2;
					len+=2;
					break;
					
				case 'V':
				case 'v':
				case 'S':
				case 's':
				case 'P':
				case 'p':
				case ' ':
					charlen=0;
					break;
					
				case '(':
					int idx=pic.indexOf(')',i+1);
					if (idx>=0) {
						String cntStr=pic.substring(i+1,idx).trim();
						int cnt=Integer.parseInt(cntStr);
						len+=(cnt-1)*charlen;
						i=idx;
					} else {
						i=max;
					}
					break;
					
				default:
					charlen=1;
					len++;
					break;
				}
			}
		} catch(Exception ex) { // If parsing fails, just don't set length based on PIC string
			len=0;
		}
		return len;
	}


	private int getFieldLength(DisplayFieldObject field, boolean preferPICOUT) {
		int len=field.getLength();
		if (len>0) {
			return len;
		} else {
			String picOut=field.getPICOUT();
			String picIn=field.getPICIN();
			int lenOut=getPICLength(picOut);
			int lenIn=getPICLength(picIn);
			if (preferPICOUT) {
				if (picIn==null) return lenOut;
				if (picOut==null) return lenIn;
				if (lenOut>lenIn) return lenIn;
				return lenOut;
			} else { // Prefer PICIN over PICOUT
				if (picOut==null) return lenIn;
				if (picIn==null) return lenOut;
				if (lenIn>lenOut) return lenOut;
				return lenIn;
			}
		}
	}
		
	private void buildScreenImageSection(PrintWriter out, String indent, boolean substitute) {
		DisplayFieldObject[] fields=map.getFieldsSorted();
		if (fields==null || fields.length==0) {
			return;
		}
		int mapLen=fields.length;
		int row;
		int col;
		boolean protect;
		boolean hidden;
		boolean password;
		boolean multiple;
		int attrb;	
		int color;	
		int hilight;
		int outline;
		int occurs;
		int occurCol;
		int occurRow;
		int fieldLen;
		out.println(indent+"<div id=\"screenimage\">");
		int origRow=map.getLine();
		if (origRow<=0) {
			origRow=0;
		} else {
			origRow--;
		}
		int origCol=map.getColumn();
		if (origCol<=0) {
			origCol=0;
		} else {
			origCol--;
		}
		int screenCols=map.getMapColumns();
		if (screenCols<=0) {
			screenCols=termColumns;
		}
		for (int i=0;i<mapLen;i++) {
			DisplayFieldObject f=fields[i];
			row=f.getLine();
			col=f.getColumn();
			int pos=f.getPosition();
			if (pos>=0) {
				int rowOffset=pos/screenCols;
				pos-=rowOffset*screenCols;
				row=origRow+rowOffset;
				col=origCol+pos;
			} else { // Reset row and column values based on LINE="n" and COLUMN="n" attributes
				if (row<=0) {
					row=origRow;
				} else {
					row=row-1+origRow;
				}
				if (col<=0) {
					col=origCol;
				} else {
					col=col-1+origCol;
				}
			}
			String name=f.getName();
			occurs=f.getOccurs();
			if (occurs<1) occurs=1;
			occurCol=col;
			occurRow=row;
			for (int j=1;j<=occurs;j++) {
				multiple=false;
				String fieldName=name;
				if (occurs>1) {
					multiple=true;
					fieldName+="_"+j;
				}
				hidden=false;
				protect=false;
				password=false;
				attrb=0;
				color=0;
				hilight=0;
				outline=0;
				String mapAttrb=null;
				if (fieldName!=null && symbolValues!=null) {
					mapAttrb=symbolValues.get(fieldName+"___ecobol_attrb");
				}
				if (mapAttrb!=null && mapAttrb.length()>5) {
					attrb=0xFF&mapAttrb.charAt(0);
					if (attrb==0 || attrb==255) {
						attrb=f.getAttributes();
					}
					color=0xFF&mapAttrb.charAt(1);
					if (color==0 || color==255) {
						color=f.getColor();
					}
					hilight=0xFF&mapAttrb.charAt(3);
					if (hilight==0 || hilight==255) {
						hilight=f.getHighlight();
					}
					outline=0xFF&mapAttrb.charAt(5);
					if (outline==0 || outline==255) {
						outline=f.getOutline();
					}
				} else {
					attrb=f.getAttributes();
					color=f.getColor();
					hilight=f.getHighlight();
					outline=f.getOutline();
				}
				// Attribute bits: 0x20 protected, 0x0C dark, 0x08 bright
				protect=((attrb&0x20)==0x20)
						|| ((attrb&0x30)==0x30);
				password=(attrb&0x0C)==0x0C;
				hidden=protect && password;
				String brtstr="";
				if ((attrb&0x0C)==0x08) {
					brtstr=" brt";
				} else {
					brtstr=" norm";
				}
				brtstr=brtstr.trim();
				if (brtstr.length()==0) brtstr=null;

				String colorstr=null;
				switch (color) {
				case 0xF0:
					colorstr="neutral1fg";
					break;

				case 0xF1:
					colorstr="bluefg";
					break;
					
				case 0xF2:
					colorstr="redfg";
					break;
					
				case 0xF3:
					colorstr="pinkfg";
					break;
					
				case 0xF4:
					colorstr="greenfg";
					break;
					
				case 0xF5:
					colorstr="turquoisefg";
					break;
					
				case 0xF6:
					colorstr="yellowfg";
					break;
					
				case 0xF7:
					colorstr="neutral2fg";
					break;
					
				case 0xF8:
					colorstr="blackfg";
					break;
					
				case 0xF9:
					colorstr="deepbluefg";
					break;
					
				case 0xFA:
					colorstr="orangefg";
					break;
					
				case 0xFB:
					colorstr="purplefg";
					break;
					
				case 0xFC:
					colorstr="palegreenfg";
					break;
					
				case 0xFD:
					colorstr="paleturquoisefg";
					break;
					
				case 0xFE:
					colorstr="greyfg";
					break;
					
				default:
					colorstr="defaultfg";
					break;
				}
				
				String hilightstr="";
				if ((hilight&0xF1)==0xF1) {
					hilightstr+=" blink";
				} else if ((hilight&0xF2)==0xF2) {
					hilightstr+=" reverse";
				} else if ((hilight&0xF4)==0xF4) {
					hilightstr+=" underline";
				}
				hilightstr=hilightstr.trim();
				if (hilightstr.length()==0) hilightstr=null;
				
				String outlinestr="";
				if ((outline&4)==4) {
					outlinestr+=" over";
				}
				if ((outline&1)==1) {
					outlinestr+=" under";
				}
				if ((outline&8)==8) {
					outlinestr+=" left";
				}
				if ((outline&2)==2) {
					outlinestr+=" right";
				}
				if ((outline&0xF)==0xF) {
					outlinestr+=" box";
				}
				outlinestr=outlinestr.trim();
				if (outlinestr.length()==0) outlinestr=null;

				if (fieldName==null) { // This is a literal
					if (hidden) { // Don't do anything
					} else {
						String lit=f.getInitial();
						if (lit==null) {
							lit=fromDBCS(f.getGINIT());
							if (lit==null) {
								lit=fromHexString(f.getHexInitial());
								if (lit==null) {
									lit="";
								}
							}
						}
						lit=lit.replace('\u0000', ' ');
						String cls="line"+(row+1)+" col"+(col+2);
						// Handle cases where this literal might be longer than the screen and wrap
						int lit_len=lit.length();
						fieldLen=getFieldLength(f,true);
						if (hilightstr!=null) {
							cls+=" "+hilightstr;
						}
						if (outlinestr!=null) {
							cls+=" "+outlinestr;
						}
						if (colorstr!=null) {
							cls+=" "+colorstr;
						}
						if (brtstr!=null) {
							cls+=" "+brtstr;
						}
						if (fieldLen>0) {
							cls+=" len"+fieldLen;
						}
						col+=1;
						if (col>termColumns || col+lit_len<=termColumns) {
							out.println(indent+"   <pre class=\""+cls+"\">"+convertToHTML(lit)+"</pre>");
						} else {
							int lit_pos=0;
							int wrap_len=0;
							while (true) {
								wrap_len=termColumns-col;
								out.println(indent+"   <pre class=\""+cls+"\">"+convertToHTML(lit.substring(lit_pos,lit_pos+wrap_len))+"</pre>");
								col=1;
								row++;
								lit_len-=wrap_len;
								int pos2=cls.indexOf(' ',cls.indexOf("col"));
								if (pos2>=0) {
									cls="line"+(row+1)+" col1"+cls.substring(pos2);
								} else {
									cls="line"+(row+1)+" col1";
								}
								lit_pos+=wrap_len;
								if (col+lit_len>termColumns) {
									continue;
								}
								break;
							}
							out.println(indent+"   <pre class=\""+cls+"\">"+convertToHTML(lit.substring(lit_pos))+"</pre>");		
						}
					}
				} else if (protect) { // Field is protected 
					if (hidden) { // Don't do anything
					} else { // Render it as a read-only field
						int fieldname_len=getFieldLength(f,true);
						String cls=null;
						if (multiple) {
							occurRow+=occurCol/screenCols;
							occurCol=occurCol%screenCols;
							occurRow++;
							occurCol++;
							if (occurCol==screenCols) {
								occurCol=1;
								occurRow++;
							}
							cls="line"+(occurRow)+" col"+(occurCol+1);
							occurRow--;
							occurCol--;
							occurCol+=fieldname_len;
						} else {
							cls="line"+(row+1)+" col"+(col+2);
						}
						if (hilightstr!=null) {
							cls+=" "+hilightstr;
						}
						if (outlinestr!=null) {
							cls+=" "+outlinestr;
						}
						if (colorstr!=null) {
							cls+=" "+colorstr;
						}
						if (brtstr!=null) {
							cls+=" "+brtstr;
						}
						if (fieldname_len>0) {
							cls+=" len"+fieldname_len;
						}
								
						// Retrieve value based on field name
						String val=getSymbolValue(fieldName,substitute);
						if (val==null) {
							val="";
						}
						val=val.replace('\u0000', ' ');
						out.println(indent+"   <pre id=\""+fieldName+"\" class=\""+cls+"\">"+val+"</pre>");
					}
				} else { // Render it as an input field
					String ftype=null;
					if (hidden) {
						ftype="hidden";
					} else if (password) {
						ftype="password";
					} else {
						ftype="text";
					}
					int fieldname_len=getFieldLength(f,true);
					String cls=null;
					if (multiple) {
						occurRow+=occurCol/screenCols;
						occurCol=occurCol%screenCols;
						occurRow++;
						occurCol++;
						if (occurCol==screenCols) {
							occurCol=1;
							occurRow++;
						}
						cls="line"+(occurRow)+" col"+(occurCol+1);
						occurRow--;
						occurCol--;
						occurCol+=fieldname_len;
					} else {
						cls="line"+(row+1)+" col"+(col+2);
					}
					if (hilightstr!=null) {
						cls+=" "+hilightstr;
					}
					if (outlinestr!=null) {
						cls+=" "+outlinestr;
					}
					if (colorstr!=null) {
						cls+=" "+colorstr;
					}
					if (brtstr!=null) {
						cls+=" "+brtstr;
					}
					
					String val=getSymbolValue(fieldName,substitute);
					if (val==null) {
						val="";
					} else {
						val=val.replace('\u0000', ' ');
					}

					String onblur=f.getEvent();
					int onblurlen=0;
					String[] onblurparts=null; 
					if (onblur!=null) {
						onblurparts=onblur.split(",");
						String evtname=onblurparts[0];
						String evttext=onblurparts[2];
						onblurlen=onblurparts.length;
						out.println(indent+"   <!-- BEGIN MODAL DIALOG: "+fieldName+" -->");				
						out.println(indent+"   <div class=\"modal fade\" id=\""+evtname+"_"+fieldName+"\" tabindex=\"-1\" role=\"dialog\" aria-labelledby=\""+evtname+"Label\" aria-hidden=\"true\" style \"display:none\">");
						out.println(indent+"     <div class=\"modal-dialog\">");
						out.println(indent+"       <div class=\"modal-content\">");
						out.println(indent+"         <div class=\"modal-header\">");
						out.println(indent+"           <button type=\"button\" class=\"close\" data-dismiss=\"modal\" aria-label=\"Close\"><span aria-hidden=\"true\">&times;</span></button> <h4 class=\"modal-title redfg\" id=\""+evtname+"Modal\">DATA ENTRY ERROR</h4>");
						out.println(indent+"         </div>");
						out.println(indent+"         <div id=\"modal-body_"+fieldName+"\" class=\"modal-body blackfg\">");
						out.println(indent+"         "+evttext.replace("\n"," ").replace("\r"," "));
						out.println(indent+"         </div>");
						out.println(indent+"         <div class=\"modal-footer\">");
						out.println(indent+"           <button type=\"button\" class=\"btn btn-primary\" data-dismiss=\"modal\">CLOSE</button>");
						out.println(indent+"         </div>");
						out.println(indent+"       </div>");	
						out.println(indent+"     </div>");
						out.println(indent+"   </div>");	
						out.println(indent+"   <!-- END MODAL DIALOG: "+fieldName+" -->");				
					}
					out.println(indent+"   <input id=\""+fieldName+"\" name=\""+fieldName+"\"");
					
					String fldext=f.getHtmlInput();
					if (fldext!=null) {
						out.println(indent+"      "+fldext);
					}
					out.println(indent+"      class=\"mapfield len"+fieldname_len+" "+cls+"\" type="+"\""+ftype+"\"");
					out.println(indent+"      size=\""+fieldname_len+"\" maxlength=\""+fieldname_len+"\"");
					out.println(indent+"      onFocus=\"setCurrentField(this)\"");

					// Field Masking
					String fmask=f.getFmask();
					String nmask=f.getNmask();
					if ( fmask != null) {
						String [] fmask_str = fmask.split(",");
						int mask_len = fmask_str.length;
						out.println(indent+"      style=\"text-align:right\"");
						out.print(indent+"      onFocusIn=\"getFmask('"+fieldName+"','"+fmask_str[0]);
						int count = 1;
						while ( count < mask_len){
							out.print("','"+fmask_str[count]);
							count++;
						}
						out.println("')\"");

					} else if ( nmask != null){
						String [] nmask_str = nmask.split(",");
						int mask_len = nmask_str.length;
						boolean isDecimal = false , isCurrency = false;
						if (nmask_str[0].toUpperCase().equals("DEC")){
							isDecimal = true;
						}
						if((mask_len > 1) && nmask_str[1].toUpperCase().equals("CUR")){
							isCurrency = true;
						}
						out.println(indent+"      style=\"text-align:right\"");
						out.print(indent+"      onFocusIn=\"getNmask('"+fieldName+"', ");
						if (isCurrency){
							out.print("\',\', \'deny\', ");
						}
						else {
							out.print("\'\', \'keep\', ");
						}
						if ((mask_len < 3) || nmask_str[2].equals("")){
							if (isDecimal){
								out.print("\'0.00\', \'");
							}
							else{
								out.print("\'0\', \'");
							}
						}
						else {
							out.print("\'"+nmask_str[2]+"\', \'");
						}
						if ((mask_len < 4) || nmask_str[3].equals(""))
						{
							int total=0;
							if (isDecimal)
							{
								total = 3; // for decimal point and two decimal places
								if (isCurrency){
									total = total-1+fieldname_len/4; // fieldname_len/4 allows room for commas
								}
								for (int n = 0 ; n < fieldname_len-total ; n++){
									out.print("9");
								}
								out.println(".99')\"");
							}
							else{
								if (isCurrency){
									total = total-1+fieldname_len/4; // fieldname_len/4 allows room for commas
								}
								for (int n = 0 ; n < fieldname_len-total ; n++){
									out.print("9");
								}
								out.println("')\"");

							}
						}
						else	
						{	
							out.println(nmask_str[3]+"\')\"" );
						}
					
					}

					out.println(indent+"      onFocusOut=\"checkCurrentField(this)\"");
					if (onblur!=null) {
						out.print(indent+"      onBlur=\""+onblurparts[0]+"("+"\'"+fieldName+"\'");
						for (int k=3;k<onblurlen;k++) {
							if (isNumeric(onblurparts[k]))   out.print(","+onblurparts[k]);
							else   out.print(","+"\'"+onblurparts[k]+"\'");
						}
						out.println(")\"");
					}
					out.println(indent+"      value=\""+val+"\">");
				}
			}
		}
		out.println(indent+"</div>");
	}

	public boolean isNumeric(String str)
	{
	  return str.matches("[-+]?\\d*\\.?\\d+");
	}

	private void buildFootingSection(PrintWriter out, String indent, boolean substitute) {
		out.println(indent+"<div id=\"buttonpanel\">");
		for (int i=1;i<=MAX_PF;i++) {
			out.println(indent+"   <input class=\"pkey f"+i+"\"" + " type=\"submit\" name=\"DFH_PF"+i+"\" value=\"PF"+i+"\">");
		}
		for (int i=1;i<=MAX_PA;i++) {
			out.println(indent+"   <input class=\"pkey a"+i+"\"" + " type=\"submit\" name=\"DFH_PA"+i+"\" value=\"PA"+i+"\">");
		}
		out.println(indent+"   <input class=\"clearkey\"" + " type=\"submit\" name=\"DFH_CLEAR\" value=\"Clear\">");
		out.println(indent+"   <input class=\"resetkey\"" + " type=\"reset\" value=\"Reset\">");
		out.println(indent+"   <input class=\"enterkey\"" + " type=\"submit\" name=\"DFH_ENTER\" value=\"Enter\">");
		
		out.println(indent+"</div>");
	}


	private void buildDisplayObject(boolean substitute) {
		if (customForm!=null) {
			if (!substitute) {
				this.displayObject=customForm;
			} else {
				this.displayObject=mergeSymbols(customForm);
			}
			return;
		}

		String cursorField=getSymbolValue("DFH_CURSOR",substitute);

		StringWriter strWriter=new StringWriter();
		PrintWriter out=new PrintWriter(strWriter);
		out.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0//EN\" \"http://www.w3.org/TR/REC-html40/strict.dtd\">");
		out.println("<html>");
		out.println("   <head>");
		out.println("      <title>"+DEFAULT_TITLE+"</title>");
		out.println("      <meta http-equiv=\"Content-Type\"");
		out.println("         content=\"text/html; charset=utf-8\">");
		out.println("      <meta http-equiv=\"PRAGMA\" content=\"NO-CACHE\">");
		out.println("      <meta name=\"generator\" content=\""+DEFAULT_METADATA+"\">");
		buildHeadingSection(out,"      ",substitute);
		out.println("   </head>");
		out.println("   <body onLoad=\"focusOnEditableField('"+cursorField+"');\">");

		DisplayFieldObject[] fields=map.getFieldsSorted();
		
		int i=0,onblurlen=0,len=fields.length;
		String[] onblurparts=null;
		String evtname=null,evtfield=null;
		while (i++ < len)
 {
			DisplayFieldObject f=fields[i-1];
			if (f.getEvent()== null) continue;
			onblurparts=f.getEvent().split(",");
			evtname=onblurparts[1];
			if (!evtname.toUpperCase().equals("FORM")) {
				continue;
			}

			evtname=onblurparts[0];
			onblurlen=onblurparts.length;
			evtfield=f.getName();
			i=-1;
			break;
		}

		if (i==-1) {
			out.print("      <form name=\""+map.getName()+"\" method=\"POST\" ");
			out.print("onsubmit=\"return "+evtname+"(\'"+evtfield+"\'");
			for (int k=3;k<onblurlen;k++) {
				if (isNumeric(onblurparts[k])) {
					out.print(","+onblurparts[k]);
				} else {
					out.print(","+"\'"+onblurparts[k]+"\'");
				}
			}
			out.println(")\" " + "action=\""+getSymbolValue("DFH_ACTION_URL",substitute)+"\">");
		} else {
			out.println("      <form name=\""+map.getName()+"\" method=\"POST\" onsubmit=\"return allowSubmit()\">");
		}
		out.println("         <input type=\"hidden\" name=\"DFH_CURSOR\" value=\""+cursorField+"\">");
		out.println("         <div id=\"screen\">");
		out.println("            <div id=\"floatfix\">");
		buildScreenImageSection(out,"               ",substitute);
		out.println("            </div>");
		out.println("            <div id=\"floatfix\">");
		buildFootingSection(out,"               ",substitute);
		out.println("            </div>");
		out.println("         </div>");
		out.println("      </form>");
		out.println("   </body>");
		out.println("</html>");
		
		this.displayObject=strWriter.toString();
	}

	private String mergeSymbols(String custom) {
		if (postAction!=null) {
			custom=custom.replaceAll("&DFH_ACTION_URL;",postAction);
		}
		Set<String> names=symbolValues.keySet();
		String val;
		for (String name:names) {
			val=symbolValues.get(name);
			if (val==null) val="";
			custom=custom.replace("&"+name+";",convertToHTML(val));
		}
		
		if (injectItems!=null && !injectItems.isEmpty()) {
			List<String> contents=Arrays.asList(custom.split(System.lineSeparator()));
			int i=0;
			StringBuilder sb=new StringBuilder(custom.length()+1000);
			for (String line:contents) {
				sb.append(line).append(System.lineSeparator());
				if (i==29) {
					for (String item:injectItems) {
						sb.append(item).append(System.lineSeparator());
					}
				}
				i++;
			}
			custom=sb.toString();
		}
		return custom;
	}
	
	@Override
	public Object getDisplayObject(boolean substitute) {
		if (displayObject!=null) {
			return displayObject;
		}
		buildDisplayObject(substitute);
		return displayObject;
	}

	private void buildInjectSection(PrintWriter out, String indent) {
		out.println(indent+"<script type=\"text/javascript\">");
		if (injectItems!=null) for (String js:injectItems) {
			out.println(indent+js);
		}
		out.println(indent+"</script>");
	}
	
	public void setInjectItems(List<String> injections) {
		this.injectItems=injections;
	}
	
}
