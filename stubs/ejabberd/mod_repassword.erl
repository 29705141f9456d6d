%%% Replacement of the app maker's server command for a password change, as an ejabberd 23.01
%%% module (built and loaded by server/ejabberd.sh): the ad-hoc command (XEP-0050)
%%% "http://jabber.org/protocol/admin#repassword" on the server's own JID, with which a local
%%% user sets a new password for their own account through a one-field form (XEP-0004).
-module(mod_repassword).
-behaviour(gen_mod).

-export([start/2, stop/1, reload/3, depends/2, mod_options/1, mod_doc/0,
         adhoc_local_items/4, adhoc_local_commands/4]).

-include_lib("p1_xmpp/include/xmpp.hrl").

-define(NODE, <<"http://jabber.org/protocol/admin#repassword">>).

%% Ahead of mod_configure (50), which refuses every admin# node to non-admins.
start(Host, _Opts) ->
    ejabberd_hooks:add(adhoc_local_items, Host, ?MODULE, adhoc_local_items, 40),
    ejabberd_hooks:add(adhoc_local_commands, Host, ?MODULE, adhoc_local_commands, 40).

stop(Host) ->
    ejabberd_hooks:delete(adhoc_local_commands, Host, ?MODULE, adhoc_local_commands, 40),
    ejabberd_hooks:delete(adhoc_local_items, Host, ?MODULE, adhoc_local_items, 40).

reload(_Host, _NewOpts, _OldOpts) -> ok.

depends(_Host, _Opts) -> [{mod_adhoc, hard}].

mod_options(_Host) -> [].

mod_doc() -> #{desc => <<"A local user's own password change as an ad-hoc command.">>}.

%% Listed among the server's commands for its local users.
adhoc_local_items(Acc, #jid{lserver = LServer}, #jid{lserver = LServer, server = Server}, _Lang) ->
    Items = case Acc of {result, I} -> I; _ -> [] end,
    {result, Items ++ [#disco_item{jid = jid:make(Server), node = ?NODE, name = <<"Change password">>}]};
adhoc_local_items(Acc, _From, _To, _Lang) ->
    Acc.

adhoc_local_commands(_Acc, #jid{luser = LUser, lserver = LServer}, #jid{lserver = LServer},
                     #adhoc_command{node = ?NODE} = Request) when LUser /= <<>> ->
    {stop, answer(LUser, LServer, Request)};
adhoc_local_commands(_Acc, _From, _To, #adhoc_command{node = ?NODE, lang = Lang}) ->
    {stop, {error, xmpp:err_forbidden(<<"Only a local user can change their password">>, Lang)}};
adhoc_local_commands(Acc, _From, _To, _Request) ->
    Acc.

%% The form first; its submission sets the password of the user who sent it.
answer(_LUser, _LServer, #adhoc_command{action = cancel} = Request) ->
    xmpp_util:make_adhoc_response(Request, #adhoc_command{status = canceled});
answer(_LUser, _LServer, #adhoc_command{xdata = undefined} = Request) ->
    Field = #xdata_field{type = 'text-private', var = <<"password">>, label = <<"New password">>,
                         required = true},
    xmpp_util:make_adhoc_response(Request, #adhoc_command{status = executing,
                                                          xdata = #xdata{type = form, fields = [Field]}});
answer(LUser, LServer, #adhoc_command{xdata = XData} = Request) ->
    Note = case xmpp_util:get_xdata_values(<<"password">>, XData) of
               [Password] when Password /= <<>> ->
                   case ejabberd_auth:set_password(LUser, LServer, Password) of
                       ok -> #adhoc_note{data = <<"Your password has been changed">>};
                       {error, _} -> #adhoc_note{type = error, data = <<"The password could not be changed">>}
                   end;
               _ ->
                   #adhoc_note{type = error, data = <<"The password must not be empty">>}
           end,
    xmpp_util:make_adhoc_response(Request, #adhoc_command{status = completed, notes = [Note]}).
