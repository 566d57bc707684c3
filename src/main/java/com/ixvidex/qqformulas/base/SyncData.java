/*
 * Pushes local formula and category changes to the server on a background AsyncTask, but only when
 * a token is present. The task asks DBFormula and DBCategory for items to sync and sends either a
 * deletion or an upload through Network for each. An item is marked synced only when its call
 * succeeds, so an item whose call fails is left unmarked. Formulas are processed before
 * categories.
 */
package com.ixvidex.qqformulas.base;

import android.os.AsyncTask;

import com.ixvidex.qqformulas.controller.Network;
import com.ixvidex.qqformulas.data.Category;
import com.ixvidex.qqformulas.data.Formula;
import com.ixvidex.qqformulas.data.FormulaParam;

import java.util.List;

public class SyncData {
    /**
     * Does nothing without a non-empty token. The token is read once here and handed to the task,
     * so a later change of token does not affect a task already started.
     */
    public void doUploadNewDataToServer()
    {
        String token = Storage.getToken();
        if(token != null && token.length() > 0)
        {
            new UploadNewDataToServerThread(token).execute();
        }
    }

    protected class UploadNewDataToServerThread extends AsyncTask<Void, Void, Void>
    {
        private String _token;

        public UploadNewDataToServerThread(String token)
        {
            super();
            _token = token;
        }

        @Override
        protected Void doInBackground(Void... args)
        {
            // Each non-deleted formula is posted together with its parameters from DBFormulaParam,
            // which may come from that class's cache rather than a fresh read.
            List<Formula> formulaList = DBFormula.GetInstance().GetItemsForSync();
            for(int i = 0; i < formulaList.size(); i++)
            {
                Formula fItem = formulaList.get(i);
                if(fItem == null) continue;
                if(fItem.getDeleted() == true)
                {
                    boolean result = Network.deleteFormula(_token, fItem);
                    if(result) DBFormula.GetInstance().SetAsSynced(fItem.getUUID());
                }
                else
                {
                    List<FormulaParam> fParams = DBFormulaParam.GetInstance().GetParamsByItemUUID(fItem.getUUID());
                    boolean result = Network.postNewFormula(_token, fItem, fParams);
                    if(result) DBFormula.GetInstance().SetAsSynced(fItem.getUUID());
                }
            }

            // Categories follow the same rule as formulas: a deleted one is removed on the server
            // and any other is posted, each marked synced only on success.
            List<Category> catList = DBCategory.GetInstance().GetItemsForSync();
            for(int i = 0; i < catList.size(); i++)
            {
                Category catItem = catList.get(i);
                if(catItem == null) continue;
                if(catItem.getDeleted() == true)
                {
                    boolean result = Network.deleteCategory(_token, catItem);
                    if(result) DBCategory.GetInstance().SetAsSynced(catItem.getUUID());
                }
                else
                {
                    boolean result = Network.postNewCategory(_token, catItem);
                    if(result) DBCategory.GetInstance().SetAsSynced(catItem.getUUID());
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
        }
    }

}
