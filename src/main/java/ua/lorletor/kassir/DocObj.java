/*
 * Reads a document id, a new-document flag, a name and a type from the launching intent and hands
 * them to the base document class before calling its onCreate.
 */
package ua.lorletor.kassir;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

public class DocObj extends AbstractDocObj {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		// A missing "docid" extra yields 0.
		long docid = intent.getLongExtra("docid", 0);
		boolean isnew = intent.getBooleanExtra("isnew", false);
		Handler handler = (Handler) intent.getExtras().get("handler");
		super.setmDocId(docid);
		super.setIsNew(isnew);
		super.setmDocName(intent.getStringExtra("docname"));
		super.setmDocType(intent.getStringExtra("doctype"));
		super.onCreate(savedInstanceState);

	}

}
