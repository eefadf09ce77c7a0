/*
 * Runs a list of ITransformer steps in the order they were added. Each step's output is buffered
 * in memory and becomes the next step's input, and only the last step writes to the caller's
 * Result. The same parameter container goes to every step. transformInMemory applies this to
 * content stored under keys in an IInMemoryContentResolver.
 */
package com.seldevia.wcm.transformation.transformer;

import com.seldevia.wcm.transformation.params.IParamGroupContainer;
import com.seldevia.wcm.transformation.params.TransformerParamGroupContainer;
import com.seldevia.wcm.transformation.resolver.IInMemoryContentResolver;
import com.seldevia.wcm.transformation.stream.BufferedStreamResult;
import com.seldevia.wcm.transformation.stream.BufferedStreamSource;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

public class TransformerSeries implements ITransformer {
    
    /**
     * Supplies a newly constructed container so each step receives a non-null one.
     */
    public void transform(Source xmlSource, Result outputResult) throws TransformerConfigurationException, TransformerException {
        TransformerParamGroupContainer paramGroupContainer = new TransformerParamGroupContainer();
        transform(xmlSource, outputResult, paramGroupContainer);
    }
   
    public void transform(Source xmlSource, Result targetResult, IParamGroupContainer paramGroupContainer) throws TransformerConfigurationException, TransformerException {
        Source source = xmlSource;
        for(Iterator iteratorSteps = m_steps.iterator(); iteratorSteps.hasNext();) {
            Result result = null;
            ITransformer transformerStep = (ITransformer)iteratorSteps.next();
            // A step with a successor writes to a BufferedStreamResult. With three steps, steps
            // one and two buffer and step three writes to targetResult; with no steps,
            // targetResult is left untouched.
            if(iteratorSteps.hasNext()) {
                result = new BufferedStreamResult();
            }else {
                /* last step, use the passed result */
                result = targetResult;
            }
            transformerStep.transform(source, result, paramGroupContainer);
            // hasNext is checked again because the cast to BufferedStreamResult holds only for
            // steps that are not last.
            if(iteratorSteps.hasNext()) {
                source = new BufferedStreamSource((BufferedStreamResult)result);
            }
        }
    }
    
    /**
     * The empty base string goes to both resolve and set, and the whole buffered result is stored
     * under xmlResultKey.
     */
    public void transformInMemory(String xmlSourceKey, String xmlResultKey, IInMemoryContentResolver inMemoryResolver) throws TransformerConfigurationException, TransformerException {
        Source source = inMemoryResolver.resolve(xmlSourceKey, "");
        BufferedStreamResult result = new BufferedStreamResult();
        transform(source, result);
        inMemoryResolver.set(xmlResultKey, "", result);
    }
    
    /**
     * Steps run in insertion order; adding the same step twice runs it twice.
     */
    public void addStep( ITransformer step ) {
        m_steps.add(step);
    }
    
    private List m_steps = new ArrayList();
}
