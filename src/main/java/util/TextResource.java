package util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public class TextResource
{
    private static InputStream resourceStream = null;
    String text = null;

    /**
     * Reads the whole resource into text, trimmed. A missing file gives a null stream, and the
     * resulting NullPointerException is not caught here.
     */
    public TextResource(String file)
    {
	resourceStream = getClass().getResourceAsStream(file);
	ByteArrayOutputStream bStream = new ByteArrayOutputStream();
	
	try
	{
	    int Byte = 0;
	    while ((Byte = resourceStream.read()) != -1) //resourceStream, is the class variable of the stream...first line of
		bStream.write(Byte);                     //constructor
										 
	    resourceStream.close();                        
	} catch(IOException e) 
	{
	    System.out.println(e.toString());
	} 
	
	// The bytes are decoded with the platform default encoding.
	String temp = bStream.toString();

	try 
	{
	    bStream.close();
	} catch(IOException e) 
	{
	    System.out.println(e.toString());
        }

	text = temp.trim();
    }

  
    public String getValue(String id)
    {
	String ret = null;
	String tText = text;

	if( tText == null && tText == "" )
	    return "" ;

	// Lines look like id=value and the first line starting with id= wins. The value ends at "\r\n",
	// else at "\n", else at the end of the text. A missing id gives "".
	int startPos = ("\n" + tText).indexOf("\n" + id + "=");
	int endPos = tText.indexOf("\r\n", startPos);
	if( endPos < 0 )
	{
	    endPos = tText.indexOf("\n", startPos); // in case is not Nokia based line terminator
	    if( endPos < 0 ) endPos = tText.length();
	}

	if ( startPos >= 0 )
	    ret = ("" + unescapeUnicode(tText.substring( startPos+id.length()+1, endPos)));
	else
	    ret = "";

	return ret;
    }

    public static StringBuffer unescapeUnicode( String s )
    {
	// The text before the first escape is kept as it is.
	int i=s.indexOf("\\u"),pos=0,pos0=0;
	StringBuffer sb = new StringBuffer(s.substring(0, Math.max(i, 0)));

	if( s.indexOf( "\\u" ) != -1 )
	    do
	    {
		String sh="";
		pos=s.indexOf("\\u",i+2);
		if( pos==-1 )
		{
		    sh = (s.substring( i+2, i+2+4));
		    pos0 = i+2+4;
		}
		else sh = (s.substring( i+2, i+6 ));
		char c = (char)(Integer.parseInt( sh, 16) );
		sb.append(new Character(c).toString());
		if( pos-i-2>4 ) sb.append(s.substring( i+2+4, pos ));
	    } while((i=pos) > -1);
	if( pos0 != s.length() ) sb.append( s.substring( pos0, s.length() ));
	else if(s.indexOf("\\u")== -1 ) sb.append( s );
	return sb;
    }

    /**
     * Empty pieces are kept, so n delimiters give n+1 parts: "a,,b" split on "," gives a, an empty
     * string, and b. delim must not be empty, or the loop never advances.
     */
    public static String[] split(String str, String delim)
    {
	int strStart = 0;
	String[] splittedText;
	Vector pieces = new Vector();

	int index = str.indexOf(delim);
	String subStr = null;

	//inserts the text items in a vector
	while( (index < str.length() && index != -1) )
        {
            subStr = str.substring(strStart, index);
            pieces.addElement(subStr);
            strStart = index + delim.length();
            index = str.indexOf(delim, index + delim.length());
        }

        // retrieves the last string that was now detected
	subStr = str.substring(strStart);
        pieces.addElement(subStr);

	splittedText = new String[pieces.size()];

	for(int i = 0; i < pieces.size(); i++)
        {
            subStr = (String)pieces.elementAt(i);
            splittedText[i] = subStr;
        }

        return splittedText;
    }

    /**
     * Breaks greedily by pixel width, and also at every separator character, which is dropped from
     * the line. separator is compared one character at a time. maxW must fit the first character,
     * or no text is consumed and the loop never ends.
     */
    public static Vector wrapText(String txt, Font f, int maxW, String separator)
    {
        Vector txtVect = new Vector();
        String str = txt;

        int strLength = 0;
        int pos = 0;

        boolean hyphenWord = false;

        while( !str.equals("") )  //While there is still text that needs
        {
            //a line to be wrapped
            while(f.substringWidth(str, strLength, pos+1) <= maxW) // Get the
            { //position of
                //the last character that fits within 'maxW'

                //The substringWidth method of the Font class is used to get
                //the pixel length of the string
                if(!separator.equals(""))
                {
                    if(str.substring(pos, pos+1).equals(separator))
                    {
                        pos++;
                        hyphenWord = true;
                        break;
                    }
                    else hyphenWord = false;
                }

                pos++;

                if(pos >= str.length()) break;
            }

            if(hyphenWord)
                txtVect.addElement(str.substring(strLength, pos-1));
            else
                txtVect.addElement(str.substring(strLength, pos)); //Add the
            // line to the vector

            if(pos >= str.length()) str = "";
            else
                str = str.substring(pos);  //Move to the next line -> get a
            // substring of the remaining text that has not
            strLength = 0;
            pos = 0;                               // been wrapped within a line
        }
        return txtVect;
    }
}
