/*
 * Writes tabular data held as a Vector of Vectors to a text file, one printed line per record,
 * with cells joined by a separator. The constructors open the file, write() emits either each
 * inner Vector as a line or the transposed table, and flush() and close() act on the same
 * PrintWriter. Any failure during writing comes back as an IOException.
 */
package util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

public class CSVWriter {

	/**
	 * These values are the ones write() accepts for hv; any other hv writes nothing.
	 */
	public static int Horizontal = 0, Vertical = 1;
	public CSVWriter()
	{
		
	}
	public CSVWriter( File f) throws IOException
	{
		try 
		{
			printCSVWriter = new PrintWriter(new BufferedWriter(new FileWriter(f)));
		} 
		catch (Exception e) 
		{
		    e.printStackTrace();
		    // The open failure is logged and then rethrown as an IOException, so callers only
		    // handle that type.
		    throw new IOException(xorString(""));
		}
	}
	public CSVWriter( String fileName) throws IOException
	{
		try 
		{
			printCSVWriter = new PrintWriter(new BufferedWriter(new FileWriter(fileName)));
		} 
		catch (Exception e) 
		{
		    e.printStackTrace();
		    throw new IOException(xorString(""));
		}
	}
	/**
	 * With data [[1,2],[3,4]], hv 0 prints "1,2" and "3,4" style lines, while hv 1 prints "1,3"
	 * and "2,4", with the separator between cells.
	 */
	public void write(Vector data, int hv) throws IOException
	{
		boolean altPath = Resources.flag;
		String line = "";
		if (printCSVWriter != null) 
		    {
				try 
				{
					// An empty outer Vector makes elementAt(0) throw, which the catch below turns
					// into an IOException.
					int length = ((Vector)data.elementAt(0)).size();
					Logger.log(xorString("").concat(String.valueOf(String.valueOf(length))));
				    if( hv == 0 )
				    {
						for(int y=0;y<data.size();y++)
						{
							Vector row = (Vector) data.elementAt(y);
						    for(int x=0;x<row.size();x++)
						    {
						    	if(altPath)
						    	{
						    		break;
						    	}
						    	if(x==0)
						    	{
						    		line = row.elementAt(x).toString();
						    	}
						    	else
						    	{
						    		line = line.concat(xorString("")).concat(String.valueOf(String.valueOf(row.elementAt(x).toString())));
						    	}
							    
							}
						  printCSVWriter.println(line);
						  // Resetting here keeps an empty row from reusing the previous line.
						  line="";					    
						  if(altPath)
						  	break;
						}
				  	}
				    else if( hv == 1 )
			    	{
				    	// The line count comes from the first inner Vector, so a shorter later
				    	// column makes elementAt throw and ends as an IOException.
				    	for(int row=0;row<length;row++)
				    	{
				    		for(int y=0;y<data.size();y++)
				    		{
				    	   	   if(altPath)
				    	   		break;
				    	 	   if(y == 0)
						       {
				    	 		   line = ((Vector)data.elementAt(y)).elementAt(row).toString();
					    	    }
					    	    else
					    	    {
					    		line = String.valueOf(String.valueOf(line)).concat(xorString("")).concat(String.valueOf(String.valueOf(((Vector)data.elementAt(y)).elementAt(row).toString())));
					    	    }
				    	    }
			    	    printCSVWriter.println(line);
			    	    line = "";
			            }
			         }
				} 
				catch (Exception e) 
				{
				   
				    throw new IOException(xorString(""));
				}  
		    }
		else
		{
			// Reached after close() or through the no-argument constructor, since the writer is
			// null then.
			throw new IOException(xorString(""));
		}
	  
	  
	}
	public void close()
	{
		printCSVWriter.close();
		printCSVWriter = null;
		
	}
	public void flush()
	{
		printCSVWriter.flush();
	}
	 private PrintWriter printCSVWriter;
	 
	 
	 private static String xorString(String x) 
	{
		char[] x2 = x.toCharArray();
		boolean b = false;
		int i = 0,len = x2.length,i1 = len;
		if (i1 == 1)
		{
			b = false;
		}
		else
		{
			b = true;
		}
		
		while(true)
		{
			if(b)
			{
				if(i< i1)
				{
					b = false;
					continue;
				}
				else
				{
					return new String(x2);
				}
			}
			
			x2[i] = (char) (x2[i]^keys[i%(keys.length)]);
			i++;
			if(i1 != 0)
			{
				b = true;
			}
			else
			{
				i1 = i;
			}
		}
	}
	private static char[] keys = new char[]{'u', ',', '\u001D',(char) 24,'T'};
	 
}
