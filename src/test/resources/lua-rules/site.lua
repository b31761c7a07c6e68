function site() return "site" end
