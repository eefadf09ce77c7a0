/*
 * Runs as a workflow server method that pipes one package's XML content through up to five XSL
 * stylesheets in turn and stores the final output as a new document. execute first reads the
 * workflow parameters, logs in and acquires the workitem, then reads that workitem's activity
 * parameters. addTransformations fills the instance list m_transformations with the configured
 * stylesheet ids, and the loop reads that list back in the same order. Each step's result becomes
 * the next step's source. The last result is saved by saveAndAttachResultsDoc, attached to the
 * workflow under the input package's name, and the workitem is then completed.
 */
package com.seldevia.pcm.servermethod;

import com.seldevia.bpm.rtutil.ActivityParameter;
import com.seldevia.fc.client.IDfDocument;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfProperties;
import com.seldevia.mthdservlet.IDmMethod;
import com.seldevia.pcm.portlet.Trace;
import com.seldevia.wcm.transformation.stream.BufferedStreamResult;
import com.seldevia.wcm.transformation.stream.BufferedStreamSource;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;

public class MultiStepTransformer extends BPMActivity 
               implements IDmMethod {
	
	/**
	 * The stylesheet list starts empty for each instance; only execute, through
	 * addTransformations, appends to it.
	 */
	public MultiStepTransformer()
	{
		m_transformations = new ArrayList();
	}
		
	public void execute(Map params, OutputStream ostream) throws Exception{
		IDfSession session = null;
		try {
			
			// Retrieve parameters for running method in BPM
			initWorkflowParams(params);
			
			// Connect to docbase and acquire workitem
			login();
			acquireWorkitem();
			
			if (Trace.PCMMULTISTEPTRANSFORMER) 
			    Trace.println(theClass, "-----------Workitem acquired----------");
			// The helper is initialised with the session manager and docbase before it is asked
			// for the parameters of the acquired workitem's id.
			ActivityParameter ap = new ActivityParameter();
			ap.init(getSessionManager(), getDocbase());
			IDfProperties props = ap.getParameters(new DfId(getWorkitemId()));

			// parse activity parameters
			
			//The order of these additions (xslfile_1...5) is the order of the transformations.
			addTransformations(props.getId(XSLFILE_1), XSLFILE_1);
			// Unset slots are skipped by addTransformations without leaving gaps, so with only
			// xslfile_2 and xslfile_5 set, exactly two steps run, in that order.
			addTransformations(props.getId(XSLFILE_2), XSLFILE_2);
			addTransformations(props.getId(XSLFILE_3), XSLFILE_3);
			addTransformations(props.getId(XSLFILE_4), XSLFILE_4);
			addTransformations(props.getId(XSLFILE_5), XSLFILE_5);
			
			Source streamSource = null;
			BufferedStreamResult streamResult = null;
			Transformer transformer = null;
			int counter = 0;
			IDfId xslDocId = null;		
						
			// The same packageName value names both the input package read here and the package
			// the result is added under at the end.
			String resultPackage = props.getString("packageName");
			// Retrieve the package input.
			IDfId requestDocId = getPackageObjectIdByName(resultPackage);
			
			if (Trace.PCMMULTISTEPTRANSFORMER) 
				Trace.println(theClass, "Response ID= " + requestDocId.getId());

			// Connect to the default docbase
			session = getSession();
			
			// Request a BufferedStreamSource for the retrieved response file contents
			ByteArrayInputStream responseDoc = ((IDfDocument)session.getObject(requestDocId)).getContent();
			// The input is parsed by a namespace-aware SAX reader with external general and
			// parameter entities and external DTD loading turned off, then fed to the first step
			// as a SAXSource.
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			streamSource = new SAXSource(spf.newSAXParser().getXMLReader(),
					SAXSource.sourceToInputSource(new BufferedStreamSource(responseDoc)));
		
			// Create a TransformerFactory
			TransformerFactory transformerFactory = TransformerFactory.newInstance();

			// The iterator yields ids in the order the addTransformations calls appended them.
			Iterator steps = m_transformations.iterator();	
			    if ( Trace.PCMMULTISTEPTRANSFORMER )
				Trace.println(theClass,"Transformation process started");

				while (steps.hasNext()) {
					
					// The counter only numbers the trace lines for each step.
					counter++;
				   
					// Retrieve the XSLT file
				    xslDocId =  (IDfId) steps.next();
				
					IDfDocument xslDoc = (IDfDocument)session.getObject(xslDocId);
					// This trace line is written whether or not the PCMMULTISTEPTRANSFORMER flag
					// is set.
					Trace.println( counter + ") XSL file name= " + xslDoc.getObjectName() + " processing") ;

				    // Request a ByteArrayInputStream for the retrieved content
				    ByteArrayInputStream xslInputStream =  xslDoc.getContent();

				    // Wrap the XSLT content in a BufferedStreamSource
				    BufferedStreamSource xslInput = new BufferedStreamSource(xslInputStream);

				    // Create a Result object to hold transformation result. 
				    streamResult = new BufferedStreamResult();
					
				    // Create a Transformer object using the XSLT as a Source
					transformer = transformerFactory.newTransformer(xslInput);
					
					// Peform the transformation
					transformer.transform(streamSource, streamResult);
					
					// The result is wrapped as the next source only when another step follows, so
					// after the loop streamResult holds the output of the last stylesheet.
					if (steps.hasNext()) {
						streamSource =  new BufferedStreamSource(streamResult);
					}						 
				}
							if (Trace.PCMMULTISTEPTRANSFORMER) 
								Trace.println(theClass,"Transformation process finished");

							//We have the final result, save it as a new document
							IDfId newDocId =  saveAndAttachResultsDoc(session, streamResult);
							// A null id comes back only when newObject returned null, and in that
							// case nothing is added to the workflow.
							if( newDocId  != null){
									if (Trace.PCMMULTISTEPTRANSFORMER) 
										Trace.println(theClass,"Transformed xml file " + newDocId.getId() );
							
									//add the transformed file as a package into the same workflow					
									addNewPackageItem(resultPackage, newDocId);
									if (Trace.PCMMULTISTEPTRANSFORMER) 
										Trace.println(theClass,"Transformed file added as a package");
							}
							else {
									Trace.println(theClass, "saveAndAttachResultsDoc() method returned null id");
							}
								
							// Finish the workitem
							completeWorkitem();
							if (Trace.PCMMULTISTEPTRANSFORMER) 
								Trace.println( theClass,"----------Workitem completed----------");

		} catch (DfException e) {
			// DfException is printed and rethrown, other exceptions propagate unchanged, and in
			// every case the finally block releases the session.
			e.printStackTrace();
			throw e;
		} finally {
			// session is still null if a failure happened before getSession was called, and then
			// there is nothing to release.
			if (session != null) {
				releaseSession(session);
			}
		}
	}
	
	/**
	 * Creates a dm_document named SearchResults with xml content taken from the buffered result,
	 * links it to /Temp and saves it, then returns the id read after the save. Every call makes a
	 * new object with the same name.
	 */
	private static IDfId saveAndAttachResultsDoc(IDfSession session, BufferedStreamResult streamResult) throws DfException {
		 IDfId idfid = null;
		 try{
			IDfDocument document = (IDfDocument)session.newObject("dm_document");
			if(document != null){
			   document.setObjectName("SearchResults");   
			   document.setContentType("xml");

			   document.setContent(streamResult.toByteArrayOutputStream());
			   document.link("/Temp");
			   document.save();
			       
			   idfid = document.getObjectId();
			   if (Trace.PCMMULTISTEPTRANSFORMER) 
			     Trace.println(theClass, " new object named SearchResults ('"+idfid+"') is linked to /Temp folder");
			}else{
				Trace.println(theClass, " Could not create new object");
			}
		 } catch (DfException e) {
		        	e.printStackTrace();
		        	throw e;
		    }
		return idfid;
	}
		
	/**
	 * Appends the id only when its string form differs from INVALID_ID, and it calls getId on the
	 * argument, so a null id throws.
	 */
	private void addTransformations(IDfId xslDocId, String paramName) {
		   String xslId = xslDocId.getId();
		   if (!xslId.equals(INVALID_ID))
		   {
			   m_transformations.add(xslDocId);
			   if (Trace.PCMMULTISTEPTRANSFORMER) 
				   Trace.println(theClass,paramName + " = " + xslId + " is added in the transformation list" );
		   }
	}
	
	
	/**
	 * Passed as the source class to every Trace.println call in this class.
	 */
	public final static Class theClass = MultiStepTransformer.class;
	public final static String INVALID_ID = "0000000000000000";
	/**
	 * Ordered stylesheet document ids of type IDfId, read back by execute's loop.
	 */
	private ArrayList m_transformations = null;

	
	
	//Activity parameters
	public final static String XSLFILE_1 = "xslfile_1";
	public final static String XSLFILE_2 = "xslfile_2";
	public final static String XSLFILE_3 = "xslfile_3";
	public final static String XSLFILE_4 = "xslfile_4";
	public final static String XSLFILE_5 = "xslfile_5";

}
