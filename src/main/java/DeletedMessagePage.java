/*
 * Builds one HTML report of recovered text messages and fragments by streaming fixed markup and
 * data rows into a caller's BufferedWriter. The class holds no state, so the caller must keep the
 * order: writePageStart, writeMessageEntry for each message, writeAfterMessages, writeFragment for
 * each fragment, then writeAfterFragments. Each method leaves the output inside a JavaScript array
 * literal that the next one continues, so the page is well formed only after the last call. The
 * rows become the aaData of two jQuery DataTables tables that the page builds once the document is
 * ready, and the unpaidUser and serialChecked flags decide which button is hidden and whether
 * message text is cut short.
 */
import java.io.BufferedWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.ResourceBundle;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Only static writers live here, and no method flushes or closes the writer, so that stays with
 * the caller.
 */
public class DeletedMessagePage
{
    /**
     * Writes the head, the styles and the page script, and stops right after the opening bracket
     * of the message table's aaData option, so the next writes must be message rows or
     * writeAfterMessages. The two flags must match the ones later passed to writeMessageEntry,
     * because the CSS written here hides the upgrade or activate button that explains the
     * truncated rows.
     */
    public static void writePageStart(BufferedWriter writer, boolean unpaidUser, boolean serialChecked) throws IOException{
        // The .dateSec rule paints the epoch seconds written into each date cell white, so they
        // stay in the cell but are not seen. The two start-hidden classes keep the tables
        // invisible until parse_stuff has built them.
        writer.write("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">\n" +
                     "<html>\n" +
                     "    <head>\n" +
                     "        <meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-16\" />\n" +
                     "        \n" +
                     "        <title>TextKeeper Recovery</title>       \n" +
                     "        <style>.dateSec { color:white; }\n" +
                     "            \n" +
                     "            </style>\n" +
                     "        \n" +
                     "        <link rel=\"stylesheet\" type=\"text/css\" charset=\"UTF-8\" href=\"http://ajax.aspnetcdn.com/ajax/jquery.dataTables/1.9.1/css/jquery.dataTables.css\" />\n" +
                     "        \n" +
                     "        <link href=\"http://netdna.bootstrapcdn.com/twitter-bootstrap/2.3.2/css/bootstrap-combined.min.css\" rel=\"stylesheet\" charset=\"utf8\" />\n" +
                     "        \n" +
                     "        <style>\n" +
                     "            table.dataTable tr.odd { background-color: #e2f2ff; }\n" +
                     "            table.dataTable tr.even { background-color: white; }\n" +
                     "            \n" +
                     "            table.dataTable tr.odd td.sorting_1 { background-color: #d3f0ff; }\n" +
                     "            table.dataTable tr.odd td.sorting_2 { background-color: #DADCFF; }\n" +
                     "            table.dataTable tr.odd td.sorting_3 { background-color: #E0E2FF; }\n" +
                     "            table.dataTable tr.even td.sorting_1 { background-color: #e2f2ff; }\n" +
                     "            table.dataTable tr.even td.sorting_2 { background-color: #F2F3FF; }\n" +
                     "            table.dataTable tr.even td.sorting_3 { background-color: #F9F9FF; }\n" +
                     "            \n" +
                     "            .dataTables_info { font-size:140%; }\n" +
                     "            \n" +
                     "            li { line-height: 28px; }\n" +
                     "            \n" +
                     "            .start-hidden-messages { display: none;}\n" +
                     "            \n" +
                     "            .start-hidden-fragments { display: none;}\n");
        
        // These rules land inside the style block that is still open, before it is closed below.
        // Traced cases: unpaid gives only .activate hidden, so the upgrade button shows; paid and
        // checked hides both; paid but not checked hides only .upgrade, so the activate button
        // shows.
        if (!unpaidUser){
            writer.write(".upgrade {display: none;}\n");
            if ( serialChecked ) {
                writer.write(".activate {display: none;}\n");
            }
        } else {
            writer.write(".activate {display: none;}\n");
        }

        
        
        // jQuery is loaded before the DataTables plugin, which attaches itself to jQuery.
        // table2csv keeps only non-empty header texts, takes every record in full mode or only the
        // rendered rows otherwise, and escapes the CSV before putting it into a textarea. For
        // example csv_cells turns a cell <b>Hi "x"</b> into "Hi ""x""". The ready handler hides
        // the Internet Explorer warning and defers parse_stuff by a short timeout. The message
        // table sorts column 2, the date, newest first, shows 50 rows, and -1 in the length menu
        // means all rows.
        writer.write("</style>\n" +
                     "        \n" +
                     "        <script type=\"text/javascript\" charset=\"utf8\" src=\"http://ajax.aspnetcdn.com/ajax/jQuery/jquery-1.7.1.min.js\" charset=\"utf8\"></script>\n" +
                     "        <script type=\"text/javascript\" charset=\"utf8\" src=\"http://ajax.aspnetcdn.com/ajax/jquery.dataTables/1.9.1/jquery.dataTables.min.js\"></script>\n" +
                     "        \n" +
                     "        <!-- be sure to include jquery before bootstrap -->\n" +
                     "        \n" +
                     "        \n" +
                     "        \n" +
                     "        <script type=\"text/javascript\" charset=\"utf-8\">\n" +
                     "            \n" +
                     "            function table2csv(oTable, exportmode, tableElm) {\n" +
                     "                var csv = '';\n" +
                     "                var headers = [];\n" +
                     "                var rows = [];\n" +
                     "                \n" +
                     "                // Get header names\n" +
                     "                $(tableElm+' thead').find('th').each(function() {\n" +
                     "                                                     var $th = $(this);\n" +
                     "                                                     var text = $th.text();\n" +
                     "                                                     var header = '\"' + text + '\"';\n" +
                     "                                                     // headers.push(header); // original code\n" +
                     "                                                     if(text != \"\") headers.push(header); // actually datatables seems to copy my original headers so there ist an amount of TH cells which are empty\n" +
                     "                                                     });\n" +
                     "                csv += headers.join(',') + \"\\n\";\n" +
                     "                \n" +
                     "                // get table data\n" +
                     "                if (exportmode == \"full\") { // total data\n" +
                     "                    var total = oTable.fnSettings().fnRecordsTotal()\n" +
                     "                    for(i = 0; i < total; i++) {\n" +
                     "                        var row = oTable.fnGetData(i);\n" +
                     "                        row = csv_cells(row);\n" +
                     "\n" +
                     "                        rows.push(row);\n" +
                     "                    }\n" +
                     "                } else { // visible rows only\n" +
                     "                    $(tableElm+' tbody tr:visible').each(function(index) {\n" +
                     "                                                         var row = oTable.fnGetData(this);\n" +
                     "                                                         row = csv_cells(row);\n" +
                     "                                                         rows.push(row);\n" +
                     "                                                         })\n" +
                     "                }\n" +
                     "                csv += rows.join(\"\\n\");\n" +
                     "                \n" +
                     "                // if a csv div is already open, delete it\n" +
                     "                close_alert();\n" +
                     "                \n" +
                     "                // the CSV is text, so it is escaped before it goes into the markup below\n" +
                     "                var csvHtml = $('<div/>').text(csv).html();\n" +
                     "                // open a div with a download link\n" +
                     "                $('#export_buttons').append('<div class=\"csv-data alert\" id=\"export-alert\"><button type=\"button\" class=\"close\" onClick=\"close_alert()\">&times;</button><p>Your CSV data is below, please select all (Command+a or Ctrl+a) and you can copy the selection for use in another editor (Command+c or Ctrl+c).<form enctype=\"multipart/form-data\" method=\"post\" action=\"/csv.php\"></p><textarea class=\"form\" name=\"csv\" style=\"width:100%; height:200px\">'+csvHtml+'</textarea></form></div>');\n" +
                     "                \n" +
                     "                $('#csv-body').html('<p>Your CSV data is below, please select all (Command+a or Ctrl+a) and you can copy the selection for use in another editor (Command+c or Ctrl+c).<form enctype=\"multipart/form-data\" method=\"post\" action=\"/csv.php\"></p><textarea class=\"form\" name=\"csv\" style=\"width:100%; height:200px\">'+csvHtml+'</textarea></form>');\n" +
                     "                //$('#myModal').modal();\n" +
                     "            }\n" +
                     "            \n" +
                     "            // each cell's text in double quotes, a quote inside doubled, the cells joined by commas\n" +
                     "            function csv_cells(row) {\n" +
                     "                return $.map(row, function(cell) { return '\"' + strip_tags(cell).replace(/\"/g, '\"\"') + '\"'; }).join(',');\n" +
                     "            }\n" +
                     "            \n" +
                     "            function strip_tags(html) {\n" +
                     "                var tmp = document.createElement(\"div\");\n" +
                     "                tmp.innerHTML = html;\n" +
                     "                return tmp.textContent||tmp.innerText;\n" +
                     "            }\n" +
                     "            \n" +
                     "            function close_alert() {\n" +
                     "                if($('.csv-data').length) $('.csv-data').remove();\n" +
                     "            }\n" +
                     "            \n" +
                     "            $(document).ready(function() {\n" +
                     "                              \n" +
                     "                              $('#ie-warn').hide();\n" +
                     " setTimeout(parse_stuff, 3);\n" +
                     "                 });\n" +
                     "            \n" +
                     "            \n" +
                     "            var oTable;\n" +
                     "\n" +
                     "function setup_message_table() {\n" +
                     "            var asInitVals = new Array();\n" +
                     "            \n" +
                     "            \n" +
                     "            oTable = $('#example').dataTable({\n" +
                     "                                                 \"aaSorting\": [[ 2, \"desc\" ]],\n" +
                     "                                                 \"iDisplayLength\": 50,\n" +
                     "                                                 \"aLengthMenu\": [\n" +
                     "                                                                 [10, 25, 50, 100, 1000, -1],\n" +
                     "                                                                 [10, 25, 50, 100, 1000, \"All\"]\n" +
                     "                                                                 ],\n" +
                     "                                                 \"aoColumnDefs\": [\n" +
                     "                                                                  { \"sWidth\": \"150px\", \"aTargets\": [ 2 ] }\n" +
                     "                                                                  ],\n" +
                     "                                                 \"aaData\": [\n ");
    }
    
    /**
     * Appends one four-cell row: other party, sent or received label, date, contents, in the order
     * of the column titles in writeAfterMessages. With first true the row starts with [, else with
     * ,[, so three calls give [..],[..],[..]; only the first row may pass true, or the array gets
     * a missing or extra comma. When PDB.isAbsurdDate flags the date, the date on the caller's
     * RecoveredMessage object is itself replaced.
     */
    public static void writeMessageEntry(BufferedWriter writer, PDB.RecoveredMessage m, DateFormat dateFormat, ResourceBundle loc, Date failsafeDate, boolean first, String otherParty, boolean unpaidUser, boolean serialChecked) throws IOException{
        
        // The comma before every later row is the separator between array elements, since the rows
        // are written back to back.
        if ( first )
            writer.write("[");
        else
            writer.write(",[");
        
        writer.write("\"");
        writer.write(StringEscapeUtils.escapeJava(StringEscapeUtils.escapeHtml4(otherParty)));
        writer.write("\",");
        
        // The label comes from the resource bundle and is written without escaping; getString
        // throws MissingResourceException if the key is not in the bundle.
        writer.write("\"" + (m.incoming ? loc.getString("RECOVER_DELETED_RECV") : loc.getString("RECOVER_DELETED_SENT")) + "\",");
        
        
        // The check runs before any formatting, so both the hidden seconds and the readable date
        // below use the replacement date.
        if ( PDB.isAbsurdDate(m.date) ) {
            m.date = failsafeDate;
        }
        // hidden epoch seconds in front of the readable date so the column sorts chronologically
        String dateText = String.format("\"<span class=\\\"dateSec\\\">(%1$ts)</span><br/>", m.date);
        
        // %1$ts prints whole seconds since the epoch, so a date 100 seconds after
        // 1970-01-01T00:00Z gives (100). The \\\" in the format string comes out as \", keeping
        // the class attribute's quotes from ending the JavaScript string. The readable date goes
        // through the same two escapes as the other party name.
        writer.write(dateText + StringEscapeUtils.escapeJava(StringEscapeUtils.escapeHtml4(dateFormat.format(m.date))) + "\",");

        // An unpaid user gets at most the first five characters: "Hello world" becomes "Hello" and
        // "Hi" stays "Hi". A null message text would throw a NullPointerException at length().
        if (unpaidUser) {
            String mini = m.message.substring(0, Math.min(m.message.length(), 5));
            // Only the five-character snippet is HTML-escaped; the notice after it holds markup
            // meant to show as a link, so it gets Java escaping alone, which keeps its quotes from
            // ending the string.
            writer.write("\"" + StringEscapeUtils.escapeJava(StringEscapeUtils.escapeHtml4(mini) + " ... To see the rest of this message, <a href=\"http://textkeeper.example/purchase-textkeeper.html?src=recover\" target=\"_blank\">upgrade to the full version of TextKeeper.<a/>") + "\"");
        } else {
            // Only a paid user with serialChecked true sees the whole text in this column; any
            // other combination reaches one of the truncated branches.
            if ( serialChecked ) {
                // The output is a JavaScript call, not a string literal, so it runs in the browser
                // when the aaData array is evaluated, and the cell gets the decoded result of the
                // string written inside it.
                writer.write("decodeURIComponent(");
                // The text is HTML-escaped before Util.encodeURIComponent is applied, so what
                // decodeURIComponent gives back in the browser is the escaped form, which the
                // table then shows as plain text.
                writer.write("\"" + Util.encodeURIComponent(StringEscapeUtils.escapeHtml4(m.message)) + "\"");
                writer.write(")");
            } else {
                // not activated: show only the first 5 characters
                String mini = m.message.substring(0, Math.min(m.message.length(), 5));
                
                // The same five-character cut as for unpaid users, with a notice that points to
                // activating the device rather than buying; the activate button styled earlier is
                // visible in this same case.
                writer.write("\"" + StringEscapeUtils.escapeJava(StringEscapeUtils.escapeHtml4(mini) + " ... To see the rest of this message, <a href=\"http://faq.textkeeper.example/solution/articles/166836-i-see-messages-that-my-phone-is-not-activated-what-does-that-mean-\" target=\"_blank\">activate this device in TextKeeper.<a/>") + "\"");
            }
        }
        
        
        // No newline follows a row, so all rows share one output line until writeAfterMessages
        // writes its closing bracket.
        writer.write("]");
        
        
    }
    
    /**
     * Closes the message aaData array, names the four columns in the order writeMessageEntry
     * writes the cells, closes setup_message_table, and opens setup_fragment_table up to its own
     * aaData bracket. If a cell is added to or dropped from the rows, a column title must change
     * with it here.
     */
    public static void writeAfterMessages(BufferedWriter writer) throws IOException {
        writer.write(
                     "],\n" +
                     "                                                 \"aoColumns\": [\n" +
                     "                                                               { \"sTitle\": \"Other Party\" },\n" +
                     "                                                               { \"sTitle\": \"Sent/Received\" },\n" +
                     "                                                               { \"sTitle\": \"Date\" },\n" +
                     "                                                               { \"sTitle\": \"Contents\"}\n" +
                     "                                                               ]\n" +
                     "                                                 });\n" +
                     "            \n" +
                     "\n" +
                     "            }\n" +
                     "            \n" +
                     "            function setup_fragment_table() {\n" +
                     "                $('#fragments').dataTable( { \"aLengthMenu\": [\n" +
                     "                                                                 [10, 25, 50, 100, 1000, -1],\n" +
                     "                                                                 [10, 25, 50, 100, 1000, \"All\"]\n" +
                     "                                                                 ],\n" +
                     " \"aaData\": [");
    }
    
    /**
     * Appends one single-cell fragment row, using the same first-flag rule for commas as
     * writeMessageEntry. Fragments take no user flags, so their full text is written even for
     * unpaid or unchecked users, wrapped the same way as the full-text branch for messages.
     */
    public static void writeFragment(BufferedWriter writer, PDB.RecoveredMessage f, boolean first) throws IOException{
        if ( first )
            writer.write("[");
        else
            writer.write(",[");
        
        // As with messages, this is a decodeURIComponent call that runs when the array literal is
        // evaluated, not a plain string.
        writer.write("decodeURIComponent(");
        writer.write("\"" + Util.encodeURIComponent(StringEscapeUtils.escapeHtml4(f.message)) + "\"");
        writer.write(")");
        
        // The bracket closes this fragment's row; the next fragment's comma is written by its own
        // call.
        writer.write("]");
    }
    
    /**
     * Closes the fragment aaData array with its single Contents column and defines parse_stuff,
     * which the ready handler calls; it binds both export buttons, builds the message table, which
     * sets oTable for table2csv, and swaps the message loader for the table, then does the same
     * for fragments. The rest writes the body: the export and upgrade or activate buttons, the
     * warning and loading panels, and the two empty tables with ids example and fragments that the
     * scripts fill. The Bootstrap script is loaded after the body closes.
     */
    public static void writeAfterFragments(BufferedWriter writer) throws IOException {
        writer.write("],\n" +
                     "                                          \"aoColumns\": [ { \"sTitle\": \"Contents\" } ]\n" +
                     "                                          });\n" +
                     "                \n" +
                     "            }\n" +
                     "            \n" +
                     "            \n" +
                     "            function parse_stuff(){ \n" +
                     "                           \n" +
                     "                           // bind buttons\n" +
                     "                           // export only what is visible right now (filters & paginationapplied)\n" +
                     "                           $('#export_visible').click(function(event) {\n" +
                     "                                                      event.preventDefault();\n" +
                     "                                                      table2csv(oTable, 'visible', '#example');\n" +
                     "                                                      });\n" +
                     "                           \n" +
                     "                           // export all table data\n" +
                     "                           $('#export_all').click(function(event) {\n" +
                     "                                                  event.preventDefault();\n" +
                     "                                                  table2csv(oTable, 'full', '#example');\n" +
                     "                                                  });\n" +
                     "                           \n" +
                     "                           setup_message_table();\n" +
                     "                           \n" +
                     "                           $('.start-hidden-messages').show();\n" +
                     "                           $('.loading-messages').hide();\n" +
                     "                           \n" +
                     "                           setup_fragment_table();\n" +
                     "                           \n" +
                     "\n" +
                     "                           \n" +
                     "                           $('.start-hidden-fragments').show();\n" +
                     "                           $('.loading-fragments').hide();\n" +
                     "                           }\n" +
                     "            \n" +
                     "            \n" +
                     "            </script>\n" +
                     "    </head>\n" +
                     "    <body>\n" +
                     "        <div class=\"container\">\n" +
                     "            \n" +
                     "            \n" +
                     "            <div id=\"export_buttons\">\n" +
                     "                \n" +
                     "                <h1>TextKeeper Recover!</h1>\n" +
                     "                <br/>\n" +
                     "                \n" +
                     "               \n" +
                     "                \n" +
                     "                <div>\n" +
                     "                    <img src=\"http://cdn.textkeeper.example/messages_recovery_icon.png\" class=\"pull-left\" style=\"margin-right:5px\">\n" +
                     "                        <ol style=\"color:#0099FF;list-style-position:inside;\"><h4>\n" +
                     "                            <li>(Optional) Search for the contact or message text that you're interested in finding.</li>\n" +
                     "                            <li>Press \"Export Search Results\" or \"Export All\" to get your messages as copyable text.</li>\n" +
                     "                            <li>Select your text and copy it for pasting into the editor of your choice!</li>\n" +
                     "                        </h4></ol>\n" +
                     "                        <!--</h4>-->\n" +
                     "                        </div>\n" +
                     "                \n" +
                     "                <p><span style=\"color:#e34f22;\"><strong>Please note:</strong></span> When you delete a text message on your iPhone, the message is just marked as deleted.  At some point in the future, the space for those deleted messages is reused or discarded. Below is a list of messages found in the scratch space of the backups for the currently selected phone. If your message isn't listed below, make sure to also try pressing <b>NEXT</b> at the bottom of the list to see more entries.</p><p><span style=\"color:#e34f22;\"><strong>Having trouble?</strong></span> Email us at <a href=\"http://textkeeper.example/support.html\">info@textkeeper.example!</a> You can also try the old recovery interface by checking \"Use Old Recovery Window\" in the TextKeeper preferences.</p><p>If your browser can support emoji, you can see this thumbs up: &#128077;!</p>\n" +
                     "                \n" +
                     "                <!--<p>NOTE: Your iPhone backups must be in the iTunes backup folder for TextKeeper to successfully search for deleted texts.  If you have moved them, please move them back.</p>-->\n" +
                     "                \n" +
                     "                \n" +
                     "                <br/><br/>\n" +
                     "                \n" +
                     "                <div class=\"text-left\">\n" +
                     "                    <button id=\"export_visible\" class=\"btn btn-inverse\">Export Search Results</button>\n" +
                     "                    \n" +
                     "                    <button id=\"export_all\" class=\"btn btn-inverse\">Export All</button>\n" +
                     "                    \n" +
                     "                    <a href=\"http://textkeeper.example/purchase-textkeeper.html?src=recover\" id=\"upgrade\" class=\"upgrade btn btn-success\">See Full Message Text</a>\n <a href=\"http://faq.textkeeper.example/solution/articles/166836-i-see-messages-that-my-phone-is-not-activated-what-does-that-mean-\" id=\"activate\" class=\"activate btn btn-success\">See Full Message Text</a>\n" +
                     "                    <br/><br/>\n" +
                     "                </div>\n" +
                     "                \n" +
                     "            </div>\n" +
                     "            \n" +
                     "            <div>\n" +
                     "                <div class=\"alert alert-error\" id=\"ie-warn\">\n" +
                     "                    <b>Internet Explorer users:</b> If you see a bar at the top or bottom of this window about ActiveX, please click it and select \"Allow Blocked Content\" to enable search and paging through your recovered messages! (If the warning bar disappears before you can click it, press Ctrl+R or F5 to refresh the page.)\n" +
                     "                </div>\n" +
                     "                \n" +
                     "                \n" +
                     "                <div class=\"hero-unit loading-messages\">\n" +
                     "                    <h1>Please Wait</h1>\n" +
                     "                    <p>Loading and formatting recovered text messages...</p><p>Problems? <a href=\"http://textkeeper.example/support.html\" target=\"_blank\">Email us at info@textkeeper.example!</a></p>\n" +
                     "                    <div class=\"progress progress-striped active\">\n" +
                     "                        <div class=\"bar\" style=\"width: 100%;\"></div>\n" +
                     "                    </div>\n" +
                     "                </div>\n" +
                     "                \n" +
                     "                <table cellpadding=\"0\" cellspacing=\"0\" border=\"0\" id=\"example\" class=\"display start-hidden-messages\" style=\"width:100%\"></table>\n" +
                     "            </div>\n" +
                     "            \n" +
                     "            \n" +
                     "            <div>\n" +
                     "                <br/><br/>\n" +
                     "                <hr/>\n" +
                     "                <h3>Message Fragments</h3>\n" +
                     "                <p>Sometimes after you delete a message, the entire message isn't recoverable. However, we are able to recover some text that is associated with your deleted messages. Below is the collection of these \"message fragments.\" We recommend scrolling through, or using the search box, to look through these messages.</p>\n" +
                     "                \n" +
                     "                <div class=\"hero-unit loading-fragments\">\n" +
                     "                    <h1>Please Wait</h1>\n" +
                     "                    <p>Loading and formatting recovered text fragments...</p><p>Problems? <a href=\"http://textkeeper.example/support.html\" target=\"_blank\">Email us!</a></p>\n" +
                     "                    <div class=\"progress progress-striped active\">\n" +
                     "                        <div class=\"bar\" style=\"width: 100%;\"></div>\n" +
                     "                    </div>\n" +
                     "                </div>\n" +
                     "                \n" +
                     "                <table cellpadding=\"0\" cellspacing=\"0\" border=\"0\" id=\"fragments\" class=\"display start-hidden-fragments\" style=\"width:100%\">\n" +
                     "                    \n" +
                     "                </table>\n" +
                     "            </div>\n" +
                     "        </div>\n" +
                     "    <br/><br/></body> <script type=\"text/javascript\" charset=\"utf8\" src=\"http://netdna.bootstrapcdn.com/twitter-bootstrap/2.3.2/js/bootstrap.min.js\"></script>\n" +
                     "</html>");
        
        
    }
    
}
