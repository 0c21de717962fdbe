/*
 * Contract for one device operation: build renders the request from properties and settings, and
 * parse handles the reply using the client.
 */
package com.solralio.etim.formagent;

import com.solralio.etim.shared.ETIMException;
import com.solralio.etim.shared.PropertyMap;

interface Procedure {

  String name();

  boolean hasResponse();

  String build(PropertyMap properties, PropertyMap settings) throws ETIMException;

  void parse(PropertyMap properties, PropertyMap settings, FormAgentClient client, final String reply) throws ETIMException;
}
