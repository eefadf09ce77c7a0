package com.seldevia.wcm.pb.transformation.filter;

/**
 * Interface of content filter.
 */
public interface IContentFilter {
    /**
     * Filter the given string and return filtered content.
     * @param source String to filter.
     * @return Stringer Filted string.
     */
    public String filter(String source);
}
