/*
 * Confirmation dialog for deleting an item. It holds the item id, its list position and the button
 * that opened it. It reports the choice through DeleteHandler: itemDelete on delete, dialogCancel
 * on cancel. When hasTitle is set, the title becomes a fixed album-deletion text.
 */
package com.bravilin.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lz.R;

public class DeleteMagezineDialog extends Dialog
{
	private TextView m_texttitle;
	private Button m_cancle;
	private Button m_delete;
	private boolean hasTitle;
	private DeleteHandler handler;
	private String mid;
	private ImageButton m_deleteButton;
	private int m_deletePos;
	public DeleteMagezineDialog(Context context,boolean hastitle,String mid,int deletePos,ImageButton deleteButton,DeleteHandler handler)
	{
		super(context);
		this.hasTitle = hastitle;
		this.handler = handler;
		this.mid = mid;
		this.m_deleteButton = deleteButton;
		this.m_deletePos = deletePos;
	}
	
	private View.OnClickListener clickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
			case R.id.cancle:
				handler.dialogCancel(m_deletePos,m_deleteButton);
				break;
			case R.id.delete:
				handler.itemDelete(mid,m_deletePos,m_deleteButton);
				break;
			}
			// Any click that reaches this listener closes the dialog after the callback runs.
			dismiss();
		}
		
	};
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.delete_magazine);
		// Swaps the default window background for an empty drawable, so only the layout's own
		// background shows.
		getWindow().setBackgroundDrawable(new BitmapDrawable());
		if(hasTitle)
		{
			m_texttitle = (TextView)findViewById(R.id.texttitle);
			m_texttitle.setText("确定删除专辑（不包含微杂志）");
		}
		m_cancle = (Button)findViewById(R.id.cancle);
		m_cancle.setOnClickListener(clickListener);
		m_delete = (Button)findViewById(R.id.delete);
		m_delete.setOnClickListener(clickListener);
	}
	
	/**
	 * Implemented by the caller. Both callbacks get back the position and button given to the
	 * constructor, unchanged.
	 */
	public interface DeleteHandler
	{
		public void itemDelete(String mid,int pos,ImageButton deleteButton);
		public void dialogCancel(int pos,ImageButton deleteButton);
	}

}
