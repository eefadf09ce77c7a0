package com.seldevia.wcm.pb.managedlink;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This is an abstract class that convert link in the HTML or XML by precompiled regular
 * expression. For instance, abstract method process() has implementations in
 * PhysicalLocationToManagedLinkConvertor class, to convert a physical location link to
 * a managed link.
 */
public abstract class RegularExpressionScan
        implements IWcmContentConvertor
{

    /**
     * Constructor
     * 
     * @param session
     *        connection to repository
     * @param pattern
     *        the compiled pattern used to find the links
     */
    public RegularExpressionScan(IDfSession session, Pattern pattern)
    {
        m_session = session;
        m_pattern = pattern;
    }

    /**
     * convert the links in strSource
     * 
     * @param strSource
     *        source string
     * @return string with links converted
     * @throws DfException
     */
    @Override
    public String convert(String strSource) throws DfException
    {

        // Group 1 of each match goes to process(). A non-null result replaces the whole match,
        // preceded by getResultPrefix().
        Matcher patternMatcher = m_pattern.matcher(strSource);
        StringBuffer contentBuffer = new StringBuffer();

        while (patternMatcher.find())
        {

            StringBuffer replacementBuffer = new StringBuffer();

            try
            {
                // get one entry from the matcher
                String managedLinkName = patternMatcher.group(1);

                // process the entry
                String processResult = process(managedLinkName);

                // append the result of the process for the one entry
                // if the result is null, then keep the original value
                if (processResult != null)
                {
                    replacementBuffer.append(getResultPrefix());
                    replacementBuffer.append(processResult);

                }
                else
                {
                    replacementBuffer.append(patternMatcher.group());
                }

            }
            catch (ManagedLinkException e)
            {
                // A failed link is replaced by "#". Any other DfException propagates and stops the
                // conversion.
                replacementBuffer.append("#");

                // Messages accumulate across every convert() call on this instance and are never
                // cleared here.
                if (errorMsg == null)
                {
                    errorMsg = e.getMessage();
                }
                else
                {
                    errorMsg += ";  " + e.getMessage();
                }

            }

            // quoteReplacement keeps '$' and '\' in results literal instead of reading them as
            // group references.
            patternMatcher.appendReplacement(contentBuffer, Matcher.quoteReplacement(replacementBuffer.toString()));
        }

        patternMatcher.appendTail(contentBuffer);

        return contentBuffer.toString();

    }

    /**
     * abstract method being implement for handling the processing logic
     * 
     * @param s
     *        one entry for the whole matches.
     * @return String one entry of result; when it is null, the original entry is kept.
     * @throws DfException
     */
    public abstract String process(String s) throws DfException;

    /**
     * @param strPrefix
     */
    public void setResultPrefix(String strPrefix)
    {
        m_strResultPrefix = strPrefix;
    }

    /**
     * @return String
     */
    public String getResultPrefix()
    {
        return m_strResultPrefix;
    }

    /**
     * 
     * @return String
     */
    public String getManagedLinkErrorMessage()
    {
        return errorMsg;
    }

    /**
     * get DfSession
     * 
     * @return IDfSession return the d f session
     */
    protected IDfSession getDfSession()
    {
        return m_session;
    }

    private IDfSession m_session = null;

    private Pattern m_pattern = null;

    /** Accumulated messages from ManagedLinkException. **/
    private String errorMsg = null;
    /**
     * With the default prefix, "/managed-link/<name>" results become
     * "/context-placeholder/managed-link/<name>", the form ManagedLinkToPhysicalLocationConvertor
     * matches.
     */
    private String m_strResultPrefix = "/context-placeholder";
}
