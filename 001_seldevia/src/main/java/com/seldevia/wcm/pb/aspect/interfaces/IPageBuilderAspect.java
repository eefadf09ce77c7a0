package com.seldevia.wcm.pb.aspect.interfaces;

/**
 * Interface of the Page Builder aspect (aspect name <code>PageBuilderAspect</code>).
 */
public abstract interface IPageBuilderAspect
{
}
