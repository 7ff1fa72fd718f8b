package com.nortafen.m2m.internal.actions;

import com.nortafen.m2m.internal.Log;

import java.lang.reflect.Constructor;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class for the strategy pattern
 */
public abstract class ActionHandler implements Runnable, Callable<Void> {
        
	/**
	 * A JSONObject that describes the configuration of an ActionHandler
	 */
	protected JSONObject config;
	
	/**
	 * Initialize an ActionHandler
	 * @param config the configuration of this ActionHandler
	 */
	public ActionHandler(JSONObject config) {
		// Kept by reference, not copied.
		this.config = config;
	}
	
	/**
	 * Null until setContext is called. run() passes whatever is set at that moment.
	 */
	private ActionHandlerContext context;

	/**
	 * Set the ActionHandlerContext that is passed to the handle method when this ActionHandler runs
	 * @param actionHandlerContext the ActionHandlerContext to be passed to this ActionHandler's handle method
	 */
	public ActionHandler setContext(ActionHandlerContext actionHandlerContext) {
		this.context = actionHandlerContext;
		return this;
	}
	
	public void run() {
		handle(context);
	}
	
	/**
	 * Lets a handler be submitted where a Callable is needed. The result is always null.
	 */
	public Void call() {
		run();
		return null;
	}
	
	/**
	 * Handle the provided ActionHandlerContext
	 */
	protected abstract void handle(final ActionHandlerContext context);

	/**
	 * The Type static enum provides static methods of a factory like nature that will instantiate various ActionHandler objects
	 */
	public static enum Type {
		/**
		 * Built during enum class initialization. If any handler class lacks a public (JSONObject)
		 * constructor, the RuntimeException below makes the whole Type class fail to load.
		 */
		AD_DEEPLINK("ad_deeplink", AdDeepLinkActionHandler.class),
		LOCAL_PUSH("local_push", LocalPushActionHandler.class),
		PUB_PUSH("pub_push", PublisherPushActionHandler.class),
		PUB_LINK("pub_link", PublisherLinkActionHandler.class),
		QUEUE_INTERSTIIAL("queue_interstitial", QueueInterstitialActionHandler.class),
		DISPLAY_INTERSTITIAL("disply_interstitial", DisplayInterstitialActionHandler.class),
		STRATEGY_SWITCH("strategy_switch", StrategyActionHandler.class),
		CONFIG_SWITCH("config", ConfigActionHandler.class),
		DECISION("decide", DecisionActionHandler.class)
		;
		
		private static final String TAG = "inmarket.ActionHandler";
		
		/**
		 * The JSON name of the object
		 */
		public final String jsonName;
		
		/**
		 * The class object
		 */
		public final Class<? extends ActionHandler> handlerClass;
		
		/**
		 * The constructor
		 */
		public final Constructor<? extends ActionHandler> constructor;
		
		/**
		 * Initializes a new Type with the provided properties
		 * @param jsonName
		 * @param clazz
		 */
		Type(String jsonName, Class<? extends ActionHandler> clazz) {
			this.jsonName = jsonName;
			this.handlerClass = clazz;
			
			if (Log.isLoggable(TAG, android.util.Log.VERBOSE)) {
				Log.v(TAG, "in ActionHandler$Type::Type(), creating " + jsonName);
			}
			
			try {
				// getConstructor finds only public constructors.
				this.constructor = clazz.getConstructor(new Class[] {JSONObject.class});
				
				if (Log.isLoggable(TAG, android.util.Log.VERBOSE)) {
					Log.v(TAG, "in ActionHandler$Type::Type(), created " + jsonName);
				}
			} catch (NoSuchMethodException me) {
				Log.e(TAG, "Unable to get the constructor for " + jsonName, me);
				throw new RuntimeException(me);
			}
		}
		
		/**
		 * Use this Type objects constructor to instantiate an ActionHandler
		 * @param config the configuration of the ActionHandler
		 * @return Instantiates a new ActionHandler based on the provided JSONObject configuration
		 * @throws ActionHandlerFactoryException
		 */
		public static ActionHandler factoryObject(JSONObject config) throws ActionHandlerFactoryException {
			// A missing or empty "type" returns null. An unknown type logs a warning and returns
			// null. A null config or a constructor failure is wrapped in
			// ActionHandlerFactoryException.
			try {
				String actionType = config.optString("type");
				
				if(actionType.length() != 0) {
					for(Type x : values()) {
						// Matched exactly against jsonName, so the match is case-sensitive.
						if(actionType.equals(x.jsonName)) {
							return x.constructor.newInstance(config);
						}   
					}
					
					Log.w(TAG, "ActionHandler of type \"" + actionType + "\" is unrecognized");
				}
			} catch (Exception e) {
				throw new ActionHandlerFactoryException(e);
			}
			
			return null;
		}
		
		/**
		 * Instantiates a list of ActionHandlers based on the provided JSONArray configuration
		 * @param config the configuration of the ActionHandlers
		 * @return a list of ActionHandlers based on the provided JSONArray configuration
		 * @throws ActionHandlerFactoryException
		 */
		public static List<ActionHandler> factoryArray(JSONArray config) throws ActionHandlerFactoryException {
			List<ActionHandler> ret = new LinkedList<ActionHandler>();
			
			try {
				// An element that is not a JSON object aborts the whole array with an exception.
				// Unrecognized types are skipped silently.
				for(int i=0,j=config.length(); i<j; i++) {
					ActionHandler x = factoryObject(config.getJSONObject(i));
					
					if(x != null) {
						ret.add(x);
					}
				}
			} catch (JSONException e) {
				throw new ActionHandlerFactoryException(e);
			}
			
			return ret;
		}
		
		/**
		 * Instantiates an ActionHandler based on the JSON provided
		 * @param jsonBlob either a JSONArray or a JSONObject representing an ActionHandler's configuration
		 * @return an ActionHandler instantiated from the given config
		 * @throws ActionHandlerFactoryException
		 */
		public static List<ActionHandler> factory(Object jsonBlob) throws ActionHandlerFactoryException {
			// An array gives one handler per recognized entry. An object gives a list of zero or
			// one. A null argument throws NullPointerException while building the error message.
			List<ActionHandler> ret;
			
			if(jsonBlob instanceof JSONArray) {
				ret = factoryArray((JSONArray)jsonBlob);
			} else if (jsonBlob instanceof JSONObject) {
				ret = new LinkedList<ActionHandler>();
				
				ActionHandler x = factoryObject((JSONObject)jsonBlob);
				
				if(x != null) {
					ret.add(x);
				}
			} else {
				throw new ActionHandlerFactoryException("Unrecognized input class: "
						+ jsonBlob.getClass().getCanonicalName() + ", expecting a JSONObject or a JSONArray");
			}
			
			return ret;
		}
	}
}
