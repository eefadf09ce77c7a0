package com.seldevia.wcm.pb.xslt;

import com.seldevia.fc.client.search.IDfResultEntry;
import com.seldevia.fc.client.search.IDfResultsSet;
import com.seldevia.fc.common.IDfAttr;
import com.seldevia.fc.common.IDfTime;
import com.seldevia.wcm.Trace;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExpressionFormat
{
    public ExpressionFormat(String strExpression, IValidator attrValidator, HashMap valueMap) {
        
        Matcher patternMatcher = s_exprPattern.matcher(strExpression);
        StringBuffer contentBuffer = new StringBuffer();

        HashMap exprLookup = new HashMap();
        int textStart = 0;   // start of the text before the next expression

        // Scan for expressions (format: {expression}), parse any function and attributes,
        // and replace it with MessageFormat formatting pattern: {index}
        // text becomes an argument too, so it remains as is. Add every object needed to compute every valid argument to m_args 
        while (patternMatcher.find()) {
            contentBuffer.append(textArgument(strExpression.substring(textStart, patternMatcher.start())));
            textStart = patternMatcher.end();
            String strAttr = patternMatcher.group(1); 
            
            strAttr = strAttr.trim();               // trim white space from "{expression}"
            
            // **** convert expression into arguments so MessageFormat indexing can be used
            int index;
            Integer iIndex = (Integer)exprLookup.get(strAttr);
            if (iIndex == null) {
                Object value;    // Attribute or Function Compiled Attribute/Function
    
                // If function set value to function object 
                Matcher functionMatcher = s_funcPattern.matcher(strAttr);
                if (functionMatcher.find()) {
                    value = parseFunction(functionMatcher.group(1), functionMatcher.group(2), attrValidator, valueMap);
                } else {
                    Matcher argMatcher = s_argPattern.matcher(strAttr);
                    if (argMatcher.find()) {
                        String strAttrName = argMatcher.group(1);
                        value = parseAttribute(strAttrName, attrValidator);

                        if (value == null)
                        {
                            continue;            
                        }
                    } else 
                    {
                        Object obj = valueMap.get(strAttr);
                        if (obj != null) {
                            // set replacement text directly into contentBuffer
                            contentBuffer.append(textArgument(obj.toString()));
                            continue;
                        } else {    
                            if (Trace.WCMXSLTUTIL)
                                Trace.println(ExpressionFormat.class, "Argument not supported: " + strAttr);     
                            continue;   
                        }                   
                    }
                }
    
                index = m_args.size(); 
                exprLookup.put(strAttr, new Integer(index));
                m_args.add(value);
            } else {
                index = iIndex.intValue();
            }

            // set replacement text in contentBuffer as {index}
            contentBuffer.append('{' + Integer.toString(index) + '}');
        }

        // Append rest of expression
        contentBuffer.append(textArgument(strExpression.substring(textStart)));

        // Set formatting pattern
        m_strPattern = contentBuffer.toString();
        
    }
    
    public String format(IDfResultsSet resultsSet) {
        if (Trace.WCMXSLTUTIL)
            Trace.println(ExpressionFormat.class, "Format results");

        StringBuffer results = new StringBuffer();
        Object values[] = new Object[m_args.size()];
        
        MessageFormat mf = new MessageFormat(m_strPattern);

        while (resultsSet.next()) {
            IDfResultEntry entry = resultsSet.getResult();

            // Fill arguments from the entry
            for (int i = 0; i < m_args.size(); i++)
            {
                Object argObj = m_args.get(i);

                if (argObj instanceof IResultEntryValue)
                {
                    Object entryValue = ((IResultEntryValue)argObj).getValue(entry);
                    if (entryValue == null)
                    {
                        values[i] = "";
                    }
                    else if(entryValue.toString().indexOf('&') == -1 )
                    {
                        values[i] = entryValue;
                    }
                    else
                    {
                        values[i] = entryValue;
                        values[i] = values[i].toString().replace("&", "&amp;");
                        // you can implement similar for other reserved characters.
                    }
                }
                else
                    values[i] = argObj;
            }
            
            // format will automatically process with parameters and set into results
            mf.format(values, results, new FieldPosition(0));
        }
        
        return results.toString();
    }

    public String[] getAttributes() {
        return (String[]) m_attrs.toArray(new String[m_attrs.size()]);
    }

    private String textArgument(String text) {
        if (text.length() == 0)
            return "";
        m_args.add(text);    // as an argument, text is formatted as is: no quote or brace of it is read as pattern
        return "{" + (m_args.size() - 1) + "}";
    }

    public void setDateFormat(DateFormat dateFormat) {
        m_dateFormat = dateFormat;
    }

    protected Attribute parseAttribute(String strAttrName, IValidator attrValidator)
    {
        // If there is a validator and attribute is invalid return null,
        // so the caller replaces the expression with blank ""
        if (attrValidator != null) {
            if (!attrValidator.validate(strAttrName)) {
                if (Trace.WCMXSLTUTIL)
                    Trace.println(ExpressionFormat.class, "Invalid attribute: " + strAttrName);
                return null;
            }
        }

        if (!m_attrs.contains(strAttrName)) {
            m_attrs.add(strAttrName);
        }

        if ("r_content_size".equals(strAttrName))
            strAttrName = "r_full_content_size";

        return new Attribute(strAttrName);    
    }

    protected Function parseFunction(String strFuncName, String strFuncParams, IValidator attrValidator, HashMap valueMap)
    {
        strFuncName = strFuncName.trim();
        int idx = strFuncName.lastIndexOf('.');
        if (idx == -1) {
            Trace.println(ExpressionFormat.class, "Parse function error: Class name is not provided for function '" + strFuncName + "'.");
            return null;                
        }

        String strClassName  = strFuncName.substring(0, idx); // class name
        String strMethodName = strFuncName.substring(idx+1);  // method name

        // Parse parameters
        ArrayList paramNames = new ArrayList();
        ArrayList paramTypes = new ArrayList();
        
        if (strFuncParams != null)
        {
            StringTokenizer tok = new StringTokenizer(strFuncParams, ",");
            while (tok.hasMoreTokens())
            {
                String strParam = tok.nextToken().trim();
                if (strParam.startsWith("$")) {    // "$attrname"
                    strParam = strParam.substring(1);
                    Attribute attr = parseAttribute(strParam, attrValidator);
                    if (attr != null)
                        paramNames.add(attr);
                    else
                        paramNames.add(INVALID_PARAM);
                    paramTypes.add(String.class);
                } else {       // "varname"
                    Object obj = valueMap.get(strParam);
                    if (obj != null) {  // resolve parm to passed object
                        paramNames.add(obj);
                        paramTypes.add(obj.getClass());
                    } else {                // no parms found
                        paramNames.add(INVALID_PARAM);
                        paramTypes.add(Object.class);
                    }
                }
            }
        }

        Method method;
        Function func = null;
        try {
            Class invokeClass = Class.forName(strClassName);
            method = invokeClass.getMethod(strMethodName, (Class[])paramTypes.toArray(new Class[paramTypes.size()]));
            func = new Function(method, paramNames.toArray());
        } catch (ClassNotFoundException cnfe) {
            Trace.error(ExpressionFormat.class, "Class not found: " + strClassName, cnfe);
        } catch (NoSuchMethodException nsme) {
            Trace.error(ExpressionFormat.class, "Method not found: " + strMethodName + " params: " + strFuncParams, nsme);
            throw new IllegalArgumentException(nsme.getMessage());
        }        
        
        return func;
    }

    /**
     * An interface for dynamically evaluating result entry values.
     * These are dynamically evaluated for each entry in the
     * result set.
     */
    protected interface IResultEntryValue
    {
        /**
         * Dynamic value, computed from a result entry.
         */
        Object getValue(IDfResultEntry entry);
    }

    /**
     * Dynamic value of a static function call
     */
    protected class Function implements IResultEntryValue
    {
        public Function(Method method, Object[] params)
        {
            m_method = method;
            m_params = params;
        }
        
        public Object getValue(IDfResultEntry entry)
        {
            Object[] args = new Object[m_params.length];

            for (int i = 0; i < m_params.length; i++)
            {
                if (m_params[i] instanceof IResultEntryValue)
                    args[i] = ((IResultEntryValue)m_params[i]).getValue(entry);
                else
                if (m_params[i] != INVALID_PARAM)
                    args[i] = m_params[i];
            }
            
            try {
                return m_method.invoke(null, args);
            } catch (IllegalAccessException iae) {
                Trace.error(ExpressionFormat.class, "Illegal access on function '" + m_method.getName() + "'", iae);
            } catch (InvocationTargetException ite) {
                Trace.error(ExpressionFormat.class, "Invocation Target Exception on function '" + m_method.getName() + "'", ite);
            }

            return null;
        }

        private Method m_method;
        private Object[] m_params;
    }
    
    /**
     * Value of an attribute
     */
    protected class Attribute implements IResultEntryValue
    {
        public Attribute(String strName)
        {
            m_strName = strName;
        }
    
        public Object getValue(IDfResultEntry entry)
        {
            if (entry.isAttrRepeating(m_strName)) {
                return entry.getAllRepeatingStrings(m_strName, ",");
            } else {
                switch (entry.getAttrDataType(m_strName))
                {
                case IDfAttr.DM_BOOLEAN:
                    return Boolean.toString(entry.getBoolean(m_strName));
                case IDfAttr.DM_TIME:
                    IDfTime idfTime = entry.getTime(m_strName);
                    if (idfTime == null || idfTime.isNullDate())
                        return "";
                    else {
                        if (m_dateFormat != null)
                            return m_dateFormat.format(idfTime.getDate()); 
                        return idfTime.toString();
                    }
                default:
                    return entry.getString(m_strName);
                }
            }
        }

        private String m_strName;
    }
    
    // strings to match
    private static final Pattern s_exprPattern 
        = Pattern.compile("\\{(.*?)\\}", Pattern.DOTALL);
    private static final Pattern s_argPattern 
        = Pattern.compile("^\\$(\\w*)$", Pattern.DOTALL);
    private static final Pattern s_funcPattern 
        = Pattern.compile("^([^(]*)\\(([^)]*)\\)$", Pattern.DOTALL);

    protected static final Object INVALID_PARAM = new Object();

    protected String m_strPattern;      // formatting pattern with index arguments
    protected ArrayList m_args = new ArrayList();    // arguments for each index in the pattern (IResultEntryValue and simple objects)
    protected HashSet m_attrs = new HashSet();   // attributes needed to evaluate the pattern
    protected DateFormat m_dateFormat = null;   // date format for resolving attributes

}
