/*
 * Translucent dialog with a fixed invitation layout whose two buttons report to an
 * InvitationDialog.OnClickListener and then dismiss the dialog. Its setters change the title,
 * message and button texts and return this, so calls can be chained.
 */
package it.brinotor.hd;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talbenor.widget.InvitationDialog;

import it.brinotor.resources.R;

public class TranslucentInvitationDialog extends TranslucentDialog
{
	/**
	 * May stay null; clicks still dismiss the dialog.
	 */
	private InvitationDialog.OnClickListener mListener = null;
	private final View.OnClickListener buttonClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (mListener != null)
			{
				if (v.getId() == R.id.acceptButton)
					mListener.onAcceptClick();
				else if (v.getId() == R.id.laterButton)
					mListener.onLaterClick();
			}
			// Reached for either button, with or without a listener.
			dismiss();
		}
	};

	public TranslucentInvitationDialog(Context context)
	{
		// false keeps the manager from setting its own background drawable on this dialog.
		super(context, R.style.TranslucentInvitationDialog, false);
		// Must come before setContentView, which requests the title feature.
		setNoTitleFeature();
		setContentView(R.layout.invitationdialog);
		findViewById(R.id.laterButton).setOnClickListener(buttonClickListener);
		findViewById(R.id.acceptButton).setOnClickListener(buttonClickListener);
	}

	public TranslucentInvitationDialog setTitle(String title)
	{
		((TextView) findViewById(R.id.invitationTitle)).setText(title);
		return this;
	}

	public TranslucentInvitationDialog setMessage(String message)
	{
		((TextView) findViewById(R.id.invitationText)).setText(message);
		return this;
	}

	public TranslucentInvitationDialog setPositiveButtonText(String message)
	{
		((Button) findViewById(R.id.acceptButton)).setText(message);
		return this;
	}

	public TranslucentInvitationDialog setNegativeButtonText(String message)
	{
		((Button) findViewById(R.id.laterButton)).setText(message);
		return this;
	}

	public TranslucentInvitationDialog setListener(InvitationDialog.OnClickListener listener)
	{
		mListener = listener;
		return this;
	}

}
