/*
 * Scans pages from a TWAIN scanner, puts them into an in-memory A4 PDF and sends it by HTTP POST
 * to a servlet, then reports the outcome to the hosting page's JavaScript. The page starts work by
 * calling process() or findScanners(). These set action and bScriptCall, and a thread started in
 * init polls every 100 ms and clicks the button, so all work flows through actionPerformed. Action
 * 0 reads its settings from the page function CUF_getWebScanConfig, scans and uploads; action 1
 * passes the available scanner names to CUF_showAvailableScanners. Device listing and network
 * access run inside AccessController.doPrivileged blocks.
 */
package com.talrarex.applets;

import SK.gnome.morena.Morena;
import SK.gnome.morena.MorenaException;
import SK.gnome.morena.MorenaImage;
import SK.gnome.twain.TwainManager;
import SK.gnome.twain.TwainSource;

import com.lowagie.text.Document;
import com.lowagie.text.PageSize;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.UIManager;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

public class CUFWebScan extends JApplet implements ActionListener
{
	private static final long serialVersionUID = 1L;
	private JButton button;
	private String sDSNames;
	private String sURL;
	private String sDocClassName;
	private String sProcessId;
	private String sActivityId;
	private String sFileName;
	private String sDescription;
	private String sHmMapping;
	private boolean bNewVersion;
	private String sUploader;
	private boolean bEnableDuplex;
	private boolean bColor;
	private int iResolution;
	private boolean bOpenMenu;
	/**
	 * Read by the polling thread on every pass; once destroy or breakApp sets it to true, that
	 * loop ends and no further page requests are handled.
	 */
	private volatile boolean breakApp = false;
	private String sJsFunction;
	/**
	 * Set by the page-facing methods and cleared by the polling thread just before it runs the
	 * request, so a request made during a running scan is picked up on a later pass.
	 */
	private volatile boolean bScriptCall;
	private boolean scannersRetrived = false;
	/**
	 * Chooses the branch in actionPerformed: 0 scans and uploads, 1 lists scanners. Branch 1
	 * resets it to 0, so a later manual click scans.
	 */
	private int action = 0;
	private List<String> scanners;
	
    public CUFWebScan() throws HeadlessException
	{
	}
	
	private void log(String message)
	{
		try
		{
			System.out.println("log: " + message);
		}
		catch(Throwable e)
		{
			log("bład11: "+e.getMessage());
			e.printStackTrace();
		}
	}
	
	
	public void init()
	{
		try
		{
	        // Nimbus is used only if it is installed; any failure is logged and the default look
	        // and feel stays.
	        for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) 
	        {
	            if ("Nimbus".equals(info.getName())) 
	            {
	                UIManager.setLookAndFeel(info.getClassName());
	                break;
	            }
	        }
	        
		}
		catch(Throwable e)
		{
			log(e.getMessage());
		}
		bScriptCall = false;
		
		button = new JButton("Skanuj");
        button.setToolTipText("Skanuj dokument");  
       
        button.addActionListener(this);   
        
        setFocusable(true);
        add(button);
	    
        // polls for requests made from JavaScript and runs them on behalf of the page
        Thread javascriptListener = new Thread()
        {
        	// Wakes every 100 ms, so a page call waits up to that long before it starts.
        	public void run()
        	{
        		while(!breakApp)
        		{
        			if(bScriptCall)
        			{
        				bScriptCall = false;
        				processInternal();
        			}
        			
        			try
        			{
        				sleep(100);
        			}
        			catch(Throwable t)
        			{
        				log(t.getMessage());
        				t.printStackTrace();
        			}
        		}
        	}
        };
        
        javascriptListener.start();
       
	}
	
	public void start()
	{
		log("start");
	}
	
	public void stop()
	{
		log("stop");
	}
	
	public void destroy()
	{
		log("Destroy applet");
		breakApp = true;
	}
	
	
   public void process()
   {
	   // action is set before the flag so the polling thread already sees scan mode when it
	   // notices the flag.
	   action = 0;
	   bScriptCall = true;
   }
   
   public void breakApp()
   {
	   log("break");
	   // Dropping the cached source array and raising breakApp ends the polling loop; stop() here
	   // only logs.
	   tSources = null;
	   stop();
	   breakApp = true;
   }
   
   private void processInternal()
   {
	   // doClick calls the button's listener on the calling thread, so page-requested work runs on
	   // the polling thread through the same code as a manual press.
	   button.doClick();
   }


	public void actionPerformed(ActionEvent e)
	{
		log("version 1.7");
		JSObject window = JSObject.getWindow(this);
		if(action == 0)
		{
			log("rozpoczynam skanowanie2");
			
			Document document = null;
			
			
			ByteArrayOutputStream baos = null;
			ByteArrayOutputStream pdfBaos = null;
				
			
			byte[] bytes = null;
			
			boolean bExecuted = false;
			boolean bScannedOk = false;
			String orgFileName = "";
			String servletUrl = "";
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");	
			Date dDate = new Date();
			String status = "ok";
			String answerMsg = "";
			String fileId = "";
			JSObject config = null;
			TwainSource source = null;
			
			try
			{
				// A disabled button means a scan is already running. The early return leaves
				// bExecuted false, so the finally block neither re-enables the button nor reports
				// a result.
				if(!button.isEnabled())
				{
					return;
				}
				
				bExecuted = true;
				
				button.setEnabled(false);
				
				
				// Every member is cast directly, so a missing boolean or integer, or a value of
				// the wrong type, throws, and the outer catch reports it as an error.
				config = (JSObject)window.call("CUF_getWebScanConfig");
				log("pobralem konfigutracje");
				sDSNames = (String)config.getMember("sDSNames");
				sURL = (String)config.getMember("sURL");
				sDocClassName = (String)config.getMember("sDocClassName");
				sProcessId =  (String)config.getMember("sProcessId");
				sActivityId = (String)config.getMember("sActivityId");
				sFileName = (String)config.getMember("sFileName");
				sDescription = (String)config.getMember("sDescription");
				sHmMapping = (String)config.getMember("sHmMapping");
				bNewVersion = (Boolean)config.getMember("bNewVersion");
				sUploader = (String)config.getMember("sUploader");
				bEnableDuplex = (Boolean)config.getMember("bEnableDuplex");
				bColor = (Boolean)config.getMember("bColor");
				iResolution = (Integer)config.getMember("iResolution");
				bOpenMenu = (Boolean)config.getMember("bOpenMenu");
				sJsFunction = (String)config.getMember("sJsFunction");
				// Description and mapping are URL-encoded once here so they can be put into the
				// query string unchanged later.
				sDescription = URLEncoder.encode(sDescription,"UTF-8");
				sHmMapping = URLEncoder.encode(sHmMapping,"UTF-8");
				
				
				// An empty list returns early with a warning; the finally block still re-enables
				// the button and reports the warning to the page.
				if(sDSNames == null || sDSNames.compareTo("") == 0)
				{
					status = "warning";
					answerMsg = "Nie podano akceptowanych nazw skanerów.";
					return;
				}
				
				log("rozpoczynam wyszukiwanie skanerow, sdsnames="+sDSNames);
				
				// Lowercased so it can be compared with lowercased source names, e.g. "Scanner
				// A;Scanner B" becomes "scanner a;scanner b".
				source = findTwainSource(sDSNames.toLowerCase());
				
				log("wyszukiwanie zakonczone ");
				if(source == null)
				{
					log("nie znaleziono skanera");
					status = "warning";
					answerMsg = "Nie znaleziono akceptowanego skanera.";
					return;
				}
				else
				{
					log("skaner zostal znaleziony");
					log("nazwa wybranego skanera to: "+source.toString());
				}
				
				
				// Clamps the page-supplied DPI to 50..800, e.g. 30 becomes 50 and 1200 becomes
				// 800.
				if(iResolution < 50)
				{
					iResolution = 50;
				}
				else if(iResolution > 800)
				{
					iResolution = 800;
				}
				
				// When bOpenMenu is true, the driver's own dialog is shown before acquisition.
				source.setVisible(bOpenMenu);
				source.setResolution(iResolution);
				source.setDuplexEnabled(bEnableDuplex);
				
				if(bColor)
				{
					source.setColorMode();
				}
				else
				{
					source.setGrayScaleMode();
				}
				
				
				// Zero margins let each scanned page fill the A4 page.
				document = new Document(PageSize.A4,0,0,0,0);
				pdfBaos =  new ByteArrayOutputStream();
				PdfWriter pdfWrit = PdfWriter.getInstance(document, pdfBaos);
				document.open();
			
				try
				{
					// Adds one PDF page per acquired image and keeps going while the source
					// reports more, e.g. further feeder or duplex sheets.
					do
					{
						MorenaImage morenaImage = new MorenaImage(source);
						Image image = Toolkit.getDefaultToolkit().createImage(morenaImage);
						BufferedImage bimg = new BufferedImage(image.getWidth(null),image.getHeight(null), BufferedImage.TYPE_INT_RGB);
		    	        bimg.createGraphics().drawImage(image, 0, 0, null);
		    	        baos =  new ByteArrayOutputStream();
			        
		    	        com.lowagie.text.Image pdfImage = com.lowagie.text.Image.getInstance(pdfWrit, image, 1);
		    	        // scaleToFit keeps the aspect ratio within the page size, e.g. a 1700x2200
		    	        // image becomes about 595x770 points.
		    	        pdfImage.scaleToFit(document.getPageSize().getWidth(), document.getPageSize().getHeight());
		    	        document.add(pdfImage);
		    	        bScannedOk = true;
					}while(source.hasMoreImages());
				}
				catch(Exception ex)
				{
					log(ex.getMessage());
					ex.printStackTrace();
					// A failure on any page marks the whole scan as failed, even if earlier pages
					// were added.
					bScannedOk = false;
				}
				finally
				{
					try
					{
						// Closing the document writes the rest of the PDF into pdfBaos, so the
						// bytes read below are only complete after this.
						if(document != null && document.isOpen())
						{
							document.close();	
						}
					}
					catch(Exception ex)
					{
						log(ex.getMessage());	
					}
					
					try
					{
						if(baos != null)
						{
							baos.close();	
						}
					}
					catch(Exception ex)
					{
						log(ex.getMessage());	
					}
					
				}
				
				if(!bScannedOk)
				{
					status = "error";
					answerMsg = "Wystąpił błąd podczas skanowania dokumentu.";
					return;
				}
				
				bytes = pdfBaos.toByteArray();
				
				
				// Without a configured name, the file is named from the click time using the
				// pattern yyyy-MM-dd HH-mm-ss.
				if(sFileName != null && sFileName.compareTo("") != 0)
				{
					orgFileName = sFileName+".pdf";
				}
				else
				{
					orgFileName = "Document - "+sdf.format(dDate)+".pdf";
				}
				String sOrgFileName = URLEncoder.encode(orgFileName, "UTF-8");
				// Process id, activity id and uploader are inserted as given, while the other
				// values are URL-encoded.
				servletUrl = sURL+"/CUF.StoreDocumentBytes.customServlet?processId="+sProcessId+"&activityId="+sActivityId+"&docClassName="+URLEncoder.encode(sDocClassName,"UTF-8")+"&fileName="+sOrgFileName+"&description="+sDescription+"&newVersion="+String.valueOf(bNewVersion)+"&uploader="+sUploader+"&hmMapping="+sHmMapping;
				// Turns any spaces left in the URL into %20 before URI parsing in uploadOnServer.
				servletUrl = servletUrl.replaceAll(" ", "%20");			
				fileId = uploadOnServer(servletUrl,bytes);
				
				
				// "-1" is what uploadOnServer returns when the server sends no response line; any
				// other first line is treated as the stored file id.
				if(fileId.compareTo("-1") == 0)
				{
					status = "error";
					answerMsg = "Wystąpił błąd podczas dodawania dokumentu do archiwum do klasy dokumentów o nazwie "+sDocClassName+".";
					return;
				}
				
				status = "ok";
				answerMsg = "Zeskanowano dokument i dodano do archiwum do klasy dokumentów o nazwie "+sDocClassName+".";
			}
			catch(Throwable t)
			{
				log(t.getMessage());
				t.printStackTrace();
				status = "error";
				answerMsg = "Wystąpił błąd podczas skanowania dokumentu.";
			}
			finally
			{
				// Runs only if this call actually started work. It re-enables the button, closes
				// the TWAIN session and always reports status, message, file id and the page's
				// callback name; if the JavaScript call fails, the failure is only logged.
				if(bExecuted)
				{
					button.setEnabled(true);
					try
					{
						Morena.close();
					}
					catch(MorenaException me)
					{
						log(me.getMessage());
					}
					try
					{
						window.call("CUF_webScanResults", new Object[]{status,answerMsg,fileId,sJsFunction});
					}
					catch(JSException jse)
					{
						log(jse.getMessage());
					}
				}	
			}
		}
		else if(action == 1)
		{
			action = 0;
			try
			{
				getScanners();
				// Joins the names with ";" and drops the trailing one, e.g. ["A","B"] gives "A;B".
				// An empty or null list gives "".
				String sScanners = "";
				if(scanners != null)
				{
					for(String name : scanners)
					{
						sScanners = sScanners+name+";";
					}
				}
				
				if(sScanners.length() > 0)
				{
					sScanners = sScanners.substring(0, sScanners.length()-1);
				}
				log("sScanners: "+sScanners);
				window.call("CUF_showAvailableScanners", new Object[]{sScanners});
			}
			catch(Exception e1)
			{
				log("blad podczas pobierania skanerow" + e1.getMessage());
			}
			
		}
		
    }

	
	public void findScanners()
	{
		// Queues a scanner listing for the polling thread; scanners is cleared so that getScanners
		// fills it anew.
		action = 1;
		scanners = null;
		bScriptCall = true;
	}
	


	
	
	/**
	 * Overwritten by both getScanners and findTwainSource, and cleared by breakApp.
	 */
	private TwainSource[] tSources = null;
	/**
	 * Rebuilds scanners from the sources' toString values and skips null entries. Errors inside
	 * the block are logged and swallowed, and the method returns whatever the field holds
	 * afterwards.
	 */
	public List<String> getScanners()
	{
		log("version 1.4");
		log("rozpoczynam pobieranie skanerów");
		  try  
		  {     
			TwainSource source = AccessController.doPrivileged(new PrivilegedExceptionAction<TwainSource>()
			   {
			  	public TwainSource run()throws Exception
			  	{	   	    
			  		TwainSource src = null;
			    	try
			    	{
			    		log("tworze list skanerow");
			    		tSources = TwainManager.listSources();
			    		scanners = new ArrayList<String>();
			    		
			    		if(tSources != null)
			    		{
			    			log("Sources count: " + tSources.length);
			    			for(TwainSource twainSource: tSources)
			    			{
			    				if(twainSource == null)
			    				{
			    					log("Source is null");
			    				}
			    				else
			    				{
			    					String sourceName = twainSource.toString();
			    					log("Source name: "+sourceName);
			    					scanners.add(sourceName);
			    				}
			    			}
			    		}
			    		
			    		
			    	}
			    	catch(Throwable t)
			    	{
			    		log("blad podczas tworzenie listy skanerów"+t.getMessage());
			    		throw new Exception();
			    	}
			  	    return src;
			      }
			    });
		  }
		  catch(Exception e)
		  {
			  log(e.getMessage());
			  e.printStackTrace();
			  
		  }
				
		  return this.scanners;
	}
	
	/**
	 * Splits the accepted names on ";" without trimming, so "a; b" only matches a source named "
	 * b". The first source in listing order whose lowercased name equals an entry wins; if none
	 * match, null is returned. Any error inside becomes a plain Exception, which reaches the
	 * caller wrapped by doPrivileged.
	 */
	private TwainSource findTwainSource(final String sDSNames)throws Exception
	{
	   TwainSource source  = AccessController.doPrivileged(new PrivilegedExceptionAction<TwainSource>()
	   {
	  	public TwainSource run()throws Exception
	    {
	  		TwainSource src = null;
	  		List<String> acceptedScanners = null;
	    	try
	    	{
	    		log("tworze list skanerow3");
	    		log("sDSNames: "+sDSNames);
	    		acceptedScanners = Arrays.asList(sDSNames.split(";"));
	    		log("acceptedScanners "+acceptedScanners);
	    		log("tSources: "+tSources);
	    		tSources = TwainManager.listSources();
	    		log("pobrano listę skanerów");
	    		if(tSources != null)
	    		{
	    			log("Sources count: " + tSources.length);
	    			for(TwainSource twainSource: tSources)
	    			{
	    				if(twainSource != null)
	    				{
	    					String sourceName = twainSource.toString();
	    					log("Source name: "+sourceName);
	    					if(acceptedScanners.contains(sourceName.toLowerCase()))
	    					{
								src = twainSource;//return source
								break;//finish serch
	    					}
	    					
	    				}
	    			}
	    		}else
	    		{
	    			log("nie znaleziono skanerów");
	    		}
	    	}
	    	catch(Throwable t)
	    	{
	    		log("blad podczas tworzenie listy skanerów"+t.getMessage());
	    		throw new Exception();
	    	}
	  	    return src;
	      }
	    });
	  return source;
	}
	
	/**
	 * Sends the PDF bytes as the body of an HTTP request and returns the first line of the reply,
	 * or "-1" if there is none. Errors propagate, wrapped by doPrivileged, and are caught by
	 * actionPerformed as a scan error.
	 */
	private static String uploadOnServer(final String servletUrl,final byte[] bytes) throws Exception
	{
		String response = AccessController.doPrivileged(new PrivilegedExceptionAction<String>()
	   {
	  	public String run()throws Exception
	    {
	  		String ans = "-1";
	  		OutputStream outputStream = null;
	  	    BufferedReader in = null;
	  	    try
			{
	  
	          URI uri = new URI(servletUrl);
	          URL url = uri.toURL();
	  	      URLConnection con = url.openConnection();
	  	      con.setDoInput(true);
	  	      // With output enabled, an HTTP connection sends the body as a POST.
	  	      con.setDoOutput(true);
	  	      con.setUseCaches(false);
	  	      con.setDefaultUseCaches(false);
	  	      con.setRequestProperty("Content-Type","application/octet-stream");
	  	      con.setRequestProperty("Accept-Charset", "UTF-8");
	  	      con.connect();
	  	      
	  	      //POST		    	     	
	  		  outputStream = con.getOutputStream(); 		 
	  		  outputStream.write(bytes);	  		 
	  		  outputStream.flush();
	  		  
	  		  in = new BufferedReader(new InputStreamReader(con.getInputStream()));	  			    
	  			  
	  		  // Only the first line of the reply is used as the file id; the rest is ignored.
	  		  ans = in.readLine();
	  		  
	  		  if(ans == null)
	  		  {
	  			  ans = "-1";
	  		  }
	  		  		 						    	
			}
		  	catch (Exception e)
		  	{
		  		throw e;
		  	}
	  	    finally
	  	    {
	  	    	// Both streams are closed even if the write or read throws.
	  	    	if (outputStream != null)
	  	    	{
					outputStream.close();
	  	    	}
	  		    if (in != null)
	  		    {
	  		    	in.close();
	  		    }
	  	    }
  	    	
  	    	return ans;   
	    }
	  });
	    return response;
	}
	

}
