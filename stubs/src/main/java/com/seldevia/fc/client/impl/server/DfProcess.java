/*
 * Stand-in for the repository client library (see stubs/ in the README): the object class of dm_process (a workflow template; see Workflows).
 * Not part of the product.
 */
package com.seldevia.fc.client.impl.server;

import com.seldevia.fc.client.DfSysObject;
import com.seldevia.fc.client.IDfProcess;

public class DfProcess extends DfSysObject implements IDfProcess
{
}
