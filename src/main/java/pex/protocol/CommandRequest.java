/*
 * Request of type 1 whose data is a Hashtable of arguments and whose operation is the fixed prefix
 * plus the command name, such as "teg@RS:clearunreadchats".
 */
package pex.protocol;

import java.util.Hashtable;

public class CommandRequest extends BaseRequest
{

        public CommandRequest(Command command, Hashtable hashtable)
        {
                super(1, hashtable);
                label = (new StringBuilder()).append("teg@RS:")
                        .append(command).toString();
        }

        protected String getOperation()
        {
            return label;
        }

        private String label;
}
