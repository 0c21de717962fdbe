/*
 * Callback through which a template panel reports the definition the user selected.
 */
package com.solralio.etim.receipt.gui;

import com.solralio.etim.receipt.TemplateDefinitionData;

public interface TemplateSelectionListener {
	public void intimateTemplateSelected(final TemplateDefinitionData templateDefinitionData);
}
