/*
 * Stand-in for the repository client library (see stubs/ in the README): the rows a query answers.
 * Not part of the product.
 */
package com.seldevia.fc.client.impl;

import java.io.ByteArrayInputStream;

import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfTypedObject;
import com.seldevia.fc.client.impl.dql.DqlResult;
import com.seldevia.fc.common.DfException;

/**
 * The rows of a DQL result; the collection is a typed object holding the current row.
 */
public class DfCollection extends DfTypedRow implements IDfCollection
{
    private static final int DF_INITIAL_STATE = 0;
    private static final int DF_READY_STATE = 1;

    private final DqlResult m_result;
    private int m_row = -1;
    private int m_state = DF_INITIAL_STATE;

    public DfCollection(DfSession session, DqlResult result)
    {
        super(session);
        m_result = result;
        setRow(result, -1);
    }

    public boolean next() throws DfException
    {
        if (m_state == DF_CLOSED_STATE)
        {
            throw new DfException("The collection is closed");
        }
        if (m_row + 1 >= m_result.rows.size())
        {
            m_row = m_result.rows.size();
            return false;
        }
        m_row++;
        setRow(m_result, m_row);
        m_state = DF_READY_STATE;
        return true;
    }

    public void close()
    {
        m_state = DF_CLOSED_STATE;
    }

    public int getState()
    {
        return m_state;
    }

    public int getStateEx()
    {
        return m_state;
    }

    public IDfTypedObject getTypedObject() throws DfException
    {
        if (m_row < 0 || m_row >= m_result.rows.size())
        {
            throw new DfException("The collection has no current row");
        }
        return DfTypedRow.of((DfSession) getSession(), m_result, m_row);
    }

    /** The bytes of a string column of the current row (the server's buffer reading; buf names the column). */
    public ByteArrayInputStream getBytesBuffer(String cmd, String buf, String buflen, int length) throws DfException
    {
        String text = getString(buf);
        byte[] bytes = text.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        int n = length > 0 && length < bytes.length ? length : bytes.length;
        return new ByteArrayInputStream(bytes, 0, n);
    }
}
