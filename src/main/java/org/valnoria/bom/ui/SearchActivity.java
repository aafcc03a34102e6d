package org.valnoria.bom.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import org.valnoria.bom.R;
import org.valnoria.bom.search.QueryBundle;
import org.valnoria.bom.search.QueryInput;
import org.valnoria.bom.search.SearchHandler;
import org.valnoria.bom.search.SearchResult;

/**
 * Searches the book's index for the typed words and lists the chapters that hold them; a result
 * opens the reader at that chapter.
 */
public class SearchActivity extends AppCompatActivity {

    private ListView resultsList;
    private SearchHandler searchHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        resultsList = findViewById(R.id.search_results);
        resultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openResult((SearchResult) searchHandler.getItem(position));
            }
        });

        EditText queryText = findViewById(R.id.search_query);
        queryText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search(v.getText().toString());
                    return true;
                }
                return false;
            }
        });
    }

    public void search(String queryPhrase) {
        List<QueryInput> inputs = new ArrayList<QueryInput>();
        inputs.add(QueryInput.createAllContentQuery());
        searchHandler = new SearchHandler(this, new QueryBundle(queryPhrase, inputs));
        searchHandler.getAllResults();
        resultsList.setAdapter(searchHandler);
    }

    public void refreshView() {
        if (searchHandler != null) {
            searchHandler.notifyDataSetChanged();
        }
    }

    private void openResult(SearchResult result) {
        Intent intent = new Intent(this, ReaderActivity.class);
        intent.putExtra("NodeUri", result.getUri());
        intent.putExtra("BlockUri", result.getFirstOffsetUri());
        intent.putExtra("KeyWords", result.getStemmedQueryTerms());
        startActivity(intent);
    }
}
