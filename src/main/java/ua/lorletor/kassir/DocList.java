/*
 * Copies the document name, type, movement flag and selection mode from the launching intent into
 * the base list class before its onCreate runs, so the base setup sees them.
 */
package ua.lorletor.kassir;

import android.content.Intent;
import android.os.Bundle;

public class DocList extends AbsractDocList {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		super.setDocName(intent.getStringExtra("docname"));
		// The "dvig" extra arrives as a string and is parsed here; a missing or non-numeric value
		// throws NumberFormatException.
		super.setFlagDvigenii(Integer.parseInt(intent.getStringExtra("dvig")));
		super.setDocType(intent.getStringExtra("doctype"));
		super.setForPodbor(intent.getIntExtra("forpodbor", 0));
		super.setIntentFrom(intent);

		super.onCreate(savedInstanceState);
	}

	@Override
	protected void updatePhysics() {
	}

}
