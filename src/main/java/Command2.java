/*
 * Builds a tree of command nodes and runs it depth first: execute runs every child before the
 * node's own action, which is chosen by type. Parameters collected with putParameter either become
 * engine variables (applyParams) or are handed to a new type 10 node that is registered as the
 * engine's timer task (detachParams). Extra parameters travel with the request built in
 * sendRequest, either in the URL or as a UTF-8 body. Types 7 and 8 copy their own parameters, with
 * $ references resolved, into their parent, so children must run before the parent sends or
 * applies.
 */
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A command node with child commands and parameters.
 */
public final class Command2 {

    /**
     * Selects the action in execute: 1 sends a request, 2 displays, 3 submits, 7 and 8 copy
     * parameters to the parent, 10 and 11 send a request or apply parameters, and 12 loads a page;
     * 4, 5 and 6 do nothing.
     */
    public byte type;
    public Context engine;

    private Hashtable params;
    /**
     * Set by addChild and used only by types 7 and 8, which write their parameters into it.
     */
    Command2 parent;

    //Tells whether the extra parameters are sent UTF-8 encoded in the
    //request body instead of being appended to the URL.
    boolean utf8url;
    /**
     * Passed unchanged as the last argument of engine.loadPage.
     */
    boolean requestFlag;
    ObjectList children;
    /**
     * For type 12, names a parameter that is stored with value "0", and names the variable read by
     * getDelay when delay is null.
     */
    String value;
    String url;
    String delay;

    public Command2(Context engine) {
        this.type = 1;
        this.children = null;
        this.engine = engine;
    }

	/**
	 * Leaves engine unset, so the creator or addChild must supply it before execute needs it.
	 */
	public Command2(byte type) {
		children = null;
		this.type = type;
	}   
    
    /**
     * Creates the table even for a null name, ignores null names and stores a null value as an
     * empty string; a repeated name replaces the earlier value.
     */
    public final void putParameter(String str1, String str2) 
    {
        if (params == null) {
            params = new Hashtable();
        }
        if (str1 != null) {
            params.put(str1, str2 == null ? "": str2);
        }
    }

    /**
     * The child takes this node as parent and copies its engine at the time of the call, so a
     * later change to this node's engine does not reach children already added.
     */
    public final void addChild(Command2 child) 
    {
        if (children == null) {
            children = new ObjectList();
        }
        if (child != null) 
        {
            child.parent = this;
            child.engine = this.engine;
            children.add(child);
        }
    }

    /**
     * 先执行子节点命令，再执行本节点命令
     */
    public final void execute() 
    {
    	//存在子节点，执行子节点命令
        if (children != null) 
        {
            // Children run in insertion order before this node's own action, so any parameters
            // they copy up are present when the switch below runs.
            int count = children.size;
            for (int pos = 0; pos < count; pos++) {
                ((Command2)children.get(pos)).execute();
            }
        }
        switch(type)
        {
        	//命令节点
        	case 1:  //请求
        	{
        		sendRequest();
    			break;
    		}
			case 2:  //显示
			{
				// Writes pending parameters into engine variables before the view refresh reads
				// them.
				applyParams();
				engine.setCommandType((byte) 2);
				engine.startTimerTask();
				if(engine != null)
					engine.updateView();
				break;
			}
			case 3:  //提交
			{
				// Before submission the parameters go to a deferred type 10 node instead of into
				// variables.
				detachParams();
				if(engine != null)
				{
					engine.setCommandType((byte) 11);
					AppUtil.submit(engine);
				}
				break;
			}
			case 4:  //重置
			{
				break;
			}
			case 5:  //取消
			{
			    break;
            }
			case 6:  //ENTER
			{
				break;
			}
			case 7:  //读取
			case 8:
			{
				String key = null;
				String val = null;
				// params takes precedence, and extraParams is read only when params is null.
				if(params != null || extraParams != null)
				{
					if(engine != null && parent != null)
			        {
						Hashtable ht = params != null ? params: extraParams;
						Enumeration enumeration = ht.keys();
			            while (enumeration.hasMoreElements()) 
			            {
			            	key = (String) enumeration.nextElement();
			                val = (String) ht.get(key);
			                // A name containing $ is replaced by the variable it resolves to; if
			                // that variable is unset the whole pair is skipped.
			                if(key.indexOf("$") != -1)
			                {
			                	String temp = null;
			                    if((temp = engine.getVariable(key)) != null)
			                    	key = temp;
			                    else
			                    	key = null;
			                }
			                // An unresolved $ value becomes an empty string and the pair is kept,
			                // so key "a" with value "$x" unset gives a="".
			                if(val.indexOf("$") != -1)
			                {
			                	String temp = null;
			                    if((temp = engine.getVariable(val)) != null)
			                    	val = temp;
			                    else
			                    	val = "";
			                }
			                if(key != null)
			                {
			                	// Type 8 feeds the parent's request extras; type 7 feeds the
			                	// parent's ordinary parameters.
			                	if(type == 8)
			                	{
			                		parent.putExtraParameter(key, val);
			                	}
			                	else
			                		parent.putParameter(key, val);
			                }
			            }
			        }
			    }
			    break;
			}
			case 10: //设置页面超时
			case 11:  //清除计数器
			{
				// With a non-empty URL the node is sent as a request. Otherwise its parameters
				// become engine variables, which is what happens to the URL-less type 10 nodes
				// made by detachParams.
				if(url != null && url.length() > 0)
				{
					sendRequest();
				}
				else
					applyParams();
				break;
			}
			case 12: //加载页面
			{
				if(value != null)
					putParameter(value, "0");
	            if (url != null) 
	            {	                
	                detachParams();	               
	                if(this.engine != null)
	                {
	                	// The local copy has variables expanded, and the url field itself is left
	                	// unexpanded.
	                	String url = engine.expandVariables(this.url);
	                	engine.load(url);
	                }
	            } 
	            else 
	            {
	            	applyParams();
	            }
	            break;
			}
        }
    }
    
    private void sendRequest() 
    {
        detachParams();
        if (url != null && engine != null) 
        {
            // The encoded URL replaces the field before variables are expanded.
            url = AppUtil.encodeUrl(url, null);
            String finalURL = engine.expandVariables(url);
            byte[] body = null;
            if(extraParams != null)
            {            	
				Enumeration enum2 = extraParams.keys();
				String res = "";
                
                while(enum2.hasMoreElements())
                {
                	String key = (String)enum2.nextElement();
                	String val = (String)extraParams.get(key);
                	// Without utf8url each value is URL-encoded as UTF-8 for the query string;
                	// with it, the value is escaped for the body.
                	if(!utf8url)
                        val = AppUtil.encodeUrl(val, "utf-8");
                	else
                		val = AppUtil.escape(val);
                	if(val == null) val = "";
                	res = res.concat("&").concat(key).concat("=").concat(val);
                }
                // Drops the leading ampersand, so pairs a=1 and b=2 give "a=1&b=2", in the table's
                // enumeration order.
                res = res.substring(1);
                //if the body is utf-8 encoded then just send the body 
                if(utf8url)
                {
                	try
        			{
        				body = res.getBytes("UTF-8");
        			}
        			catch(Exception e)
        			{
        				body = res.getBytes();
        			}
                }
                else
                {
        		    //Add the parameters to the final URL
        		    int temp = finalURL.indexOf("?");
        		    // No '?' appends '?', giving "/p?a=1". A '?' that is not last, with no
        		    // trailing '&', appends '&', giving "/p?q=1&a=1". "/p?" becomes "/p?a=1".
        		    if(temp == -1)
        			    finalURL = finalURL.concat("?");
        		    else if(!finalURL.endsWith("&") && temp != finalURL.length()-1)
        			    finalURL = finalURL.concat("&");
        		    finalURL = finalURL.concat(res);
                }
            }
            else
            {
            	// With no extras there is no body, so the flag is cleared for this and later sends
            	// and loadPage receives true as its third argument.
            	utf8url = false;
            }
			// body is non-null only when utf8url is set and extras exist.
			engine.loadPage(finalURL, body, !utf8url, requestFlag);
        }
    }

    /**
     * 加载页面命令的延时，解析失败或为负时返回-1
     */
    public final int getDelay() {
        int result = -1;
        if (type != 12) {
            return -1;
        }
        String str = null;
        if (delay != null) {
            str = delay;
        } else if (value != null && engine != null) {
            str = engine.getVariable(value);
        }
        if (str != null) {
            if (str.indexOf("(") != -1 && engine != null) {
                str = engine.getVariable(str);
            }
            if (str != null) {
                int parsed;
                try {
                    if ((parsed = Integer.parseInt(str)) < 0) {
                        return -1;
                    }
                } catch (Exception e) {
                    return -1;
                }
                result = parsed * 100;
            }
        }
        return result;
    }

    /**
     * Created lazily by putExtraParameter. Unlike params, it is never cleared after a request, so
     * extras persist across sends.
     */
    private Hashtable extraParams;
    
    /**
    * Puts the parameters in a separate Hashtable(extraParams).
    * These parameters are sent with the request, in the body or in the URL.
    * 
    * @param key the name of the parameter
    * @param value the value of the parameter
    */
   private void putExtraParameter(String key, String value)
   {
		if(extraParams == null)
		{
			extraParams = new Hashtable();
		}
		if(key != null)
			extraParams.put(key, value == null? "": value);
   }
    
   //把参数写入引擎变量
   private void applyParams() {
        // Copies every pair into engine variables and then drops the table, so a second call does
        // nothing until new parameters arrive; without an engine the parameters are kept.
        if (params != null && engine != null) 
        {	
            String str1;
            String str2; //name & value
            Enumeration enumeration;
            enumeration = params.keys();
            while (enumeration.hasMoreElements()) {
                str1 = (String)enumeration.nextElement();
                str2 = (String)this.params.get(str1);
                engine.putVariable(str1, str2);
            }
            this.params = null;
        }
    }

    /**
     * Moves the parameters to a new type 10 node that shares the engine and is set as its timer
     * task; because that node has no URL, executing it applies them as variables. This node's
     * table is cleared, so the parameters belong to one node only.
     */
    private void detachParams() {
        if (params != null && engine != null) 
        {
            Command2 lcu;
            lcu = new Command2((byte) 10);
            lcu.params = params;
            lcu.engine = engine;
            engine.setTimerTask(lcu);
            params = null;
        }
    }
}
