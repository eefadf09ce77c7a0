/*
 * Declares a transformation step from a Source to a Result; the three-argument form also takes a
 * container of parameter groups, which TransformerSeries hands to every step it chains.
 */
package com.seldevia.wcm.transformation.transformer;

import com.seldevia.wcm.transformation.params.IParamGroupContainer;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

public interface ITransformer {
    public void transform( Source xmlSource, Result outputResult ) throws TransformerConfigurationException, TransformerException; 
    
    public void transform(Source xmlSource, Result outputResult, IParamGroupContainer paramGroupContainer) throws TransformerConfigurationException, TransformerException;    
}
