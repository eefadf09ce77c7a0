package com.seldevia.wcm.services.xmlupdate.transform;

import com.seldevia.wcm.services.xmlupdate.instruction.Instruction;
import com.seldevia.wcm.services.xmlupdate.instruction.InstructionFactory;
import com.seldevia.wcm.services.xmlupdate.instruction.InstructionInfo;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

/**
 * Holds the stylesheet generated for one instruction, compiled into a Transformer when the step is
 * constructed.
 */
public class TransformationStep
{
    // The corresponding Instruction object XSLT method appendXsltTemplates() fills 
    // this string with the content.
    private String m_xslString = null;
    private static final int STREAM_BUFFER_SIZE = 4096;

    // Members
    private InstructionInfo m_instructionInfo;
    private Transformer m_transformer;

    /**
     * This class defines a single XSLT transform step.
     * @param instructionInfo the instruction object that offers the XSLT Transformer class
     * the exact XSLT instruction method to apply to the transformation
     * @exception TransformerConfigurationException
     */

    public TransformationStep(InstructionInfo instructionInfo) throws TransformerConfigurationException {
        // Set transformation step members
    	m_instructionInfo = instructionInfo;
        
        byte[] bytes = null;
        InstructionFactory insFactory = new InstructionFactory();
        // 4096 is only the initial capacity; the buffer grows as templates are appended.
        StringBuffer output = new StringBuffer( STREAM_BUFFER_SIZE );
        // Create a specific transform, depending on the instructionInfo
        Instruction instruction = insFactory.createInstruction( m_instructionInfo );
        // Instruction object fills output stringBuffer with the corresponding templates matching the operation
        instruction.appendXsltTemplates(output);
        // Save the original string..
        m_xslString = output.toString();
        try{
            // Every Java platform supports UTF-8, so the fallback below is not reached in
            // practice.
            bytes = output.toString().getBytes("UTF-8"); 
        }catch(UnsupportedEncodingException uee){
            System.out.println("Unsupported encoding , proceeding with the default encoding");
            bytes = output.toString().getBytes(); 
        }
        InputStream xslInputStream =  new ByteArrayInputStream( bytes );
        // Create Transformer with XSL stream above
        createTranformer(xslInputStream);
    }
    
    /**
     * This method returns the generated XSL template.
     */

    public String getXSL(){
        // return the original template
    	return m_xslString;
    }
    /**
     * This method creates a new transformer when given a new XSL.
     * @param newInputStream the xsl to create a transformer engine with.
     * @exception TransformerConfigurationException
     */
    public void setXSL(InputStream newInputStream) throws TransformerConfigurationException{
        // create Transformer with the input...
        createTranformer(newInputStream);
    }
    
    
    /**
     * This method creates a Transformer engine given an inputstream;
     * @param xslStream input xsl.
     * @exception TransformerConfigurationException
     */
    private void createTranformer( InputStream xslStream) throws TransformerConfigurationException{
        // A new factory is created on each call. If the stylesheet does not compile,
        // newTransformer throws and m_transformer keeps its previous value.
        TransformerFactory tFactory = TransformerFactory.newInstance();
        // m_transformer is the real transformation engine!
        // Contains the corresponding Transformer instruction from the Instruction class.
        m_transformer =  tFactory.newTransformer( new StreamSource( xslStream ) );
    }

    /**
     * Get the transformer.
     * @return A Transformer associated with the Transformation step.
     */
    public Transformer getTransformer() {
        // A JAXP Transformer is not safe for concurrent use, so callers sharing a step must not
        // transform in parallel.
        return m_transformer;
    }

    /**
     * Get the InstructionInfo.
     * @return The instruction info associated with the transformation step.
     */
    public InstructionInfo getInstructionInfo() {
        return m_instructionInfo;
    }
    
}
