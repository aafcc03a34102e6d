/*
 * Feeds an ExpandableListView with a two-level table of contents from the shared BookNodeDataList:
 * the children of node 0 are the groups, and their children are the rows under each group. Each
 * lookup re-reads node 0, so before the tree is loaded, or past the root's child count, calls
 * yield 0 children, null nodes or id 0. Expansion is tracked in a sparse array that groupClicked
 * toggles while also driving the list. Group rendering reads that array to pick separators, arrows
 * and colours. Rows share one layout and cache their subviews in NodeHolder tags.
 */
package org.valnoria.bom.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.valnoria.bom.R;
import org.valnoria.bom.domain.BookNode;
import org.valnoria.bom.domain.BookNodeDataList;
import org.valnoria.bom.util.LanguageUtil;

public class NavigationAdapter extends BaseExpandableListAdapter {
    private Context context;
    private BookNodeDataList nodeList;
    private SparseArray<Integer> expandedGroups;       // holds 1 for expanded groups; collapsed groups are removed
    /**
     * Fixed at construction: language id 1 makes child rows show navigation titles instead of full
     * titles.
     */
    private boolean isEnglish = true;

    public NavigationAdapter(Context context) {
        super();

        this.context = context;

        nodeList = BookNodeDataList.getInstance(context);

        expandedGroups = new SparseArray<Integer>();

        // The preferred language id is unboxed, so it must not be null here.
        Integer curLang = LanguageUtil.getPreferredLanguageId(context);
        isEnglish = curLang.intValue() == 1;
    }

    @Override
    public int getGroupCount() {
        BookNode root = nodeList.getNode(0);
        return root != null ? root.getChildrenCount() : 0;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        BookNode group = nodeList.getNode(0);
        // Returns 0 when node 0 is absent or groupPosition is not below the group count; for
        // example, position 5 with 5 groups gives 0.
        if (group == null || !(group.getChildrenCount() > groupPosition))
            return 0;

        BookNode node = group.getChild(groupPosition);

        return node.getChildrenCount();
    }

    @Override
    public BookNode getGroup(int groupPosition) {
        BookNode root = nodeList.getNode(0);

        if(root == null || !(root.getChildrenCount() > groupPosition)) return null;

        return root.getChild(groupPosition);
    }

    @Override
    public BookNode getChild(int groupPosition, int childPosition) {
        BookNode group = nodeList.getNode(0);
        if(group == null || !(group.getChildrenCount() > groupPosition))
            return null;

        BookNode parent = group.getChild(groupPosition);

        return parent.getChild(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        BookNode root = nodeList.getNode(0);

        if(root == null || !(root.getChildrenCount() > groupPosition)) return 0;

        return root.getChild(groupPosition).getId();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        BookNode group = nodeList.getNode(0);
        if(group == null || !(group.getChildrenCount() > groupPosition))
            return 0;

        BookNode parent = group.getChild(groupPosition);

        return parent.getChild(childPosition).getId();
    }

    @Override
    public boolean hasStableIds() {
        // Ids are the nodes' own ids from getId, not positions.
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        BookNode node = getGroup(groupPosition);

        // Groups and children use the same layout and holder, so a recycled view of either kind
        // fits both.
        View view = getView(convertView, parent);
        NodeHolder holder = (NodeHolder) view.getTag();
        holder.node = node;

        holder.textView.setText(node == null ? null : node.getTitle());

        // Expansion comes from expandedGroups rather than the isExpanded argument, so it reflects
        // only toggles made through groupClicked.
        boolean isExp = isExpanded(groupPosition);
        boolean noContent = node == null || !node.hasContent();
        // && binds tighter than ||, so the separator shows above a non-first expanded group or
        // directly below an expanded one. For example, with group 2 expanded, groups 2 and 3 both
        // show it.
        boolean topSeparatorVisible = groupPosition > 0 && isExp || isExpanded((groupPosition - 1));
        holder.topSeparator.setVisibility(topSeparatorVisible ? View.VISIBLE : View.GONE);

        Resources res = context.getResources();
        Drawable drawable = null;
        // Only groups without their own content get an expand or collapse arrow; for groups with
        // content the drawable stays null and the text stands alone.
        if (noContent) {
            // The theme-aware getDrawable overload needs API 21; older versions use the
            // single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                drawable = isExp ? res.getDrawable(R.drawable.ic_navigation_expand_less, context.getTheme()) : res.getDrawable(R.drawable.ic_navigation_expand_more, context.getTheme());
            } else {
                drawable = isExp ? res.getDrawable(R.drawable.ic_navigation_expand_less) : res.getDrawable(R.drawable.ic_navigation_expand_more);
            }
        }

        int textColor;
        // The theme-aware getColor overload needs API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            textColor = isExp ? res.getColor(R.color.expanded_title_text, context.getTheme()) : res.getColor(R.color.title_text, context.getTheme());
        } else {
            textColor = isExp ? res.getColor(R.color.expanded_title_text) : res.getColor(R.color.title_text);
        }

        holder.textView.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
        holder.textView.setTextColor(textColor);
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        BookNode node = getChild(groupPosition, childPosition);

        View view = getView(convertView, parent);
        NodeHolder holder = (NodeHolder) view.getTag();
        holder.node = node;

        // English readers get the short navigation title and others the full title; a null node
        // clears the text.
        holder.textView.setText(node == null ? null : isEnglish ? node.getNavTitle() : node.getTitle());
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    private View getView(View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The context must be an Activity, because its layout inflater is reached through a
            // cast.
            convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.navigation_list_item, parent, false);
            final NodeHolder holder = new NodeHolder();
            holder.topSeparator = convertView.findViewById(R.id.contents_separator_top);
            holder.textView = (TextView) convertView.findViewById(R.id.contents_title);
            // The holder is stored once in the tag; recycled views read it back instead of
            // repeating findViewById.
            convertView.setTag(holder);
        }
        return convertView;
    }

    public boolean isExpanded(int groupPosition) {
        Integer expanded = expandedGroups.get(groupPosition);
        return expanded != null && expanded == 1;
    }

    /**
     * Updates the stored state before collapsing or expanding the widget (without animation),
     * keeping both in step. It always returns true.
     */
    public boolean groupClicked(ExpandableListView expandableListView, int groupPosition) {
        if (isExpanded(groupPosition)) {
            expandedGroups.remove(groupPosition);
            expandableListView.collapseGroup(groupPosition);
        } else {
            expandedGroups.put(groupPosition, 1);
            expandableListView.expandGroup(groupPosition, false);
        }
        return true;
    }

    /**
     * Per-row cache of the separator, title and the node last bound to the row, which outside code
     * can read through getNode.
     */
    public static class NodeHolder {
        protected BookNode node;
        protected View topSeparator;
        protected TextView textView;

        public BookNode getNode() { return node; }
    }
}
