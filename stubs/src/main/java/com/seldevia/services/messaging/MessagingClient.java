/*
 * Stand-in for the messaging service of the same maker (see stubs/ in the README). The code only
 * names it and asks the client for it as a service; no member is called.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.services.messaging;

import com.seldevia.fc.client.IDfService;

public interface MessagingClient extends IDfService
{
}
