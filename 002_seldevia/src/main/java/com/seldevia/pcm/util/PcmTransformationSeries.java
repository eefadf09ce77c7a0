package com.seldevia.pcm.util;

import java.util.ArrayList;
import java.util.List;

public class PcmTransformationSeries {
	/**
	 * Holds only PcmTransformationStep objects, since addStep is the only way to add one, so the
	 * cast in run cannot fail.
	 */
	private List _transformationSteps = new ArrayList();
	
	/**
	 * Add a transformation step to the series of transformation steps
	 * @param in_transformStep
	 */
	public void addStep(PcmTransformationStep in_transformStep){
		_transformationSteps.add(in_transformStep);
	}
	
	public void run(){
		try {
			int cnt = _transformationSteps.size();
			// Steps run in the order they were added. The first step that throws stops the rest,
			// and its exception is wrapped unchecked.
			for (int i=0; i < cnt; i++) {
				PcmTransformationStep ts = (PcmTransformationStep) (_transformationSteps.get(i));
				ts.run();
			}			
		} catch (Exception ex) {
			// A failing step ends the series and is reported to the caller
			throw new RuntimeException(ex);
		}
	}
}
