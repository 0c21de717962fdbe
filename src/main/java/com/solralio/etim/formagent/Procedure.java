package com.solralio.etim.formagent;

import com.solralio.etim.shared.ETIMException;
import com.solralio.etim.shared.PropertyMap;

interface Procedure {

  String name();

  boolean hasResponse();

  String build(PropertyMap output, PropertyMap globals) throws ETIMException;

  void parse(PropertyMap input, PropertyMap output, FormAgentClient client, final String timerIdPrefix) throws ETIMException;
}
