/*
 * Builds a title-less dialog from the permission layout and sizes its window to the width and
 * height given at construction. The confirm button only calls dismiss, which also runs any dismiss
 * listener set on the dialog.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.ybmsisa.ybmecc.R;

/**
 * The permission guide of the splash, width x height in size; its confirm button dismisses it.
 */
public class SizedDialog extends Dialog {
	public final int width;
	public final int height;

	public SizedDialog(Context context, int width, int height) {
		super(context);
		this.width = width;
		this.height = height;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_permission);
		// Passed straight to Window.setLayout, so the values are pixels or a LayoutParams size
		// constant.
		getWindow().setLayout(width, height);
		findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});
	}
}
